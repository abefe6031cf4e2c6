/*
 * Drives the contact widgets through Robolectric's widget shadow. Each test places a widget,
 * renders it with onUpdate or through a config activity, then reads its views and taps them to
 * capture the intent that is started. The before-step fills the phone's contacts with two entries
 * and grants READ_CONTACTS, so the config screens have people to list and resolve. The place, tap
 * and text helpers all work through the one shadow manager. Saved preferences are what carry a
 * pick from a config screen to the widget it renders.
 */
package com.evviro.i.widgets.pack.widgets.contacts

import android.Manifest
import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.ContactWidgetConfigActivity
import com.evviro.i.widgets.pack.MultiContactConfigActivity
import com.evviro.i.widgets.pack.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ContactsStandIn

/** Contact widgets, their two config screens and the phone's contacts. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(context)
    /**
     * Robolectric's shadow of the manager, used to create widget views and to read and click them.
     */
    private val widgets = shadowOf(manager)
    private lateinit var contacts: ContactsStandIn

    @Before
    fun phoneContacts() {
        contacts = ContactsStandIn.install()
        // Bob is added before Ann, so Ann shows first in the config list only if that list sorts
        // by name.
        contacts.add("Bob Stone", "555-0102")
        contacts.add("Ann Lee", "555-0101")
        // Granted up front so every test runs with contact access already held.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS)
    }

    /** Places a widget whose host knows its provider, as a launcher does. */
    private fun place(provider: Class<out android.appwidget.AppWidgetProvider>, layout: Int): Int {
        val id = widgets.createWidget(provider, layout)
        // Registers provider info naming the given class under this id, so lookups of the widget's
        // provider through the manager resolve to it.
        widgets.putWidgetInfo(id, AppWidgetProviderInfo().apply { this.provider = ComponentName(context, provider) })
        return id
    }

    /** Taps a view of the widget and returns the activity intent it starts. */
    private fun tap(id: Int, view: Int): Intent {
        widgets.getViewFor(id).findViewById<View>(view).performClick()
        // Takes the next intent off Robolectric's queue of started activities, so each call
        // consumes one start.
        return shadowOf(context).nextStartedActivity
    }

    /**
     * Reads the rendered text of a TextView in the widget's current view tree.
     */
    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()

    @Test
    fun configuredContactTapDialsTheSavedNumber() {
        val id = place(Contact11::class.java, R.layout.contact11_layout)
        Contact11().onUpdate(context, manager, intArrayOf(id))
        // Before any contact is saved, the name field shows the prompt string and the whole
        // container opens the single-contact config screen.
        assertEquals(context.getString(R.string.tap_to_configure), text(id, R.id.contact_name))
        assertEquals(ContactWidgetConfigActivity::class.java.name, tap(id, R.id.widget_container).component?.className)

        // Saving the name and number directly, without the config screen, and re-rendering
        // switches the tap from configuring to dialling.
        Contact11.saveContactPref(context, id, "Ann", "555")
        Contact11().onUpdate(context, manager, intArrayOf(id))
        assertEquals("Ann", text(id, R.id.contact_name))
        val dial = tap(id, R.id.widget_container)
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The saved number goes into the tel: URI unchanged, so 555 gives tel:555.
        assertEquals("tel:555", dial.dataString)
    }

    @Test
    fun pickingAContactConfiguresTheWidget() {
        val id = place(Contact12::class.java, R.layout.contact12_layout)
        // The widget id travels as EXTRA_APPWIDGET_ID, which tells the config screen which widget
        // to configure.
        val intent = Intent(context, ContactWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(ContactWidgetConfigActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(R.id.contact_list)
        // Sorted by name, so Ann comes first.
        list.performItemClick(list.adapter.getView(0, null, list), 0, list.adapter.getItemId(0))
        activity.findViewById<Button>(R.id.save_button).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The pick is stored in a preferences file and under keys that carry the number 6 rather
        // than 12, for example contact6_<id>_name.
        val prefs = context.getSharedPreferences("com.evviro.i.widgets.pack.WidgetContact6", 0)
        assertEquals("Ann Lee", prefs.getString("contact6_${id}_name", null))
        assertEquals("555-0101", prefs.getString("contact6_${id}_number", null))
        // Saving also re-renders the widget, so its view shows the new name without an onUpdate
        // call here.
        assertEquals("Ann Lee", text(id, R.id.contact_name))
        // This widget opens a message rather than a call: its tap carries an smsto: URI with the
        // picked number.
        assertEquals("smsto:555-0101", tap(id, R.id.widget_container).dataString)
    }

    @Test
    fun multiContactSlotsDialAndArePickedFromThePhone() {
        val id = place(Contact3::class.java, R.layout.contact3_layout)
        Contact3().onUpdate(context, manager, intArrayOf(id))
        // An empty slot opens the config screen for that slot.
        val config = tap(id, R.id.contact_container_2)
        // The slot number rides as an int extra named slot, here 2 for the second container.
        assertEquals(2, config.getIntExtra("slot", 0))

        // The intent from the widget tap is reused to launch the config screen, so the slot and
        // widget id reach it exactly as the widget sent them.
        val activity = Robolectric.buildActivity(MultiContactConfigActivity::class.java, config).setup().get()
        activity.findViewById<Button>(R.id.select_contact_2).performClick()
        // The pick request targets the phone-number table directly, so the result is a row of that
        // table.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.data)
        // Row 1 of the phone table is taken as Bob's number, the first one added in the
        // before-step.
        val bobsPhone = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")
        // receiveResult hands the pick back to the activity as a returning picker would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(bobsPhone))
        assertEquals(activity.getString(R.string.contact_selected_format, "Bob Stone"), activity.findViewById<TextView>(R.id.status_contact_2).text)
        activity.findViewById<Button>(R.id.button_save).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // After saving, the second slot shows the name and dials the number resolved from that
        // row.
        assertEquals("Bob Stone", text(id, R.id.contact_name_2))
        val dial = tap(id, R.id.contact_container_2)
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:555-0102", dial.dataString)
    }

    @Test
    fun aContactPickedAcrossARotationLandsInItsSlot() {
        val id = place(Contact3::class.java, R.layout.contact3_layout)
        // There is no slot extra here; the slot comes only from pressing the second select button
        // before the restart.
        val config = Intent(context, MultiContactConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val controller = Robolectric.buildActivity(MultiContactConfigActivity::class.java, config).setup()
        controller.get().findViewById<Button>(R.id.select_contact_2).performClick()
        // The request code is captured before recreate, because the activity that receives the
        // result will be a new instance.
        val pick = shadowOf(controller.get()).nextStartedActivityForResult
        // Recreating destroys and rebuilds the activity as a rotation does, so the chosen slot has
        // to outlive the old instance.
        controller.recreate()
        val bobsPhone = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")
        // Dispatching through the new instance's registry under the old request code delivers the
        // result across recreation, and the status for slot 2 must then name the contact.
        controller.get().activityResultRegistry.dispatchResult(pick.requestCode, Activity.RESULT_OK, Intent().setData(bobsPhone))
        assertEquals(controller.get().getString(R.string.contact_selected_format, "Bob Stone"),
            controller.get().findViewById<TextView>(R.id.status_contact_2).text)
    }

    @Test
    fun whatsappAndTelegramOpenTheChat() {
        val whatsapp = place(ContactWhatsapp::class.java, R.layout.contact14_layout)
        // The number is saved with spaces, brackets and a dash, and the chat link keeps only the
        // plus and the digits: +1 (555) 010-1000 becomes +15550101000.
        ContactWhatsapp.saveContactPref(context, whatsapp, "Ann", "+1 (555) 010-1000")
        ContactWhatsapp().onUpdate(context, manager, intArrayOf(whatsapp))
        val chat = tap(whatsapp, R.id.widget_container)
        assertEquals("https://api.whatsapp.com/send?phone=+15550101000", chat.dataString)
        // The intent is pinned to the WhatsApp package, so it opens in that app.
        assertEquals("com.whatsapp", chat.`package`)

        val telegram = place(ContactTelegram::class.java, R.layout.contact13_layout)
        // With a null username, the Telegram link falls back to the number.
        ContactTelegram.saveContactPref(context, telegram, "Ann", "+1 (555) 010-1000", null)
        ContactTelegram().onUpdate(context, manager, intArrayOf(telegram))
        assertEquals("https://t.me/+15550101000", tap(telegram, R.id.widget_container).dataString)
    }

    @Test
    fun telegramPrefersTheUsernameThenTheNumber() {
        val id = place(ContactTelegram::class.java, R.layout.contact13_layout)
        // Each call overwrites the saved contact for the same widget, re-renders and taps, so the
        // three cases run on one widget in turn.
        fun link(number: String, username: String?): String? {
            ContactTelegram.saveContactPref(context, id, "Ann", number, username)
            ContactTelegram().onUpdate(context, manager, intArrayOf(id))
            return tap(id, R.id.widget_container).dataString
        }
        // A username wins over the number and loses its leading @ in the resolve link.
        assertEquals("tg://resolve?domain=ann_lee", link("555", "@ann_lee"))
        // An empty username counts as none: the dash is dropped and a plus is added, so 555-0101
        // becomes +5550101.
        assertEquals("https://t.me/+5550101", link("555-0101", ""))
        // With neither a number nor a username, the tap opens Telegram's site.
        assertEquals("https://telegram.org", link("", null))
    }
}
