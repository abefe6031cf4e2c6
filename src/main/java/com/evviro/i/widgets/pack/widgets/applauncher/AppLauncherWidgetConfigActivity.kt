/*
 * Lets the user pick a launchable app and pair it with an emoji, a drawable icon or, for the
 * launcher2 variant, a short text, then stores that choice for one home-screen widget and asks the
 * widget to redraw. onCreate reads the widget id and works out which variant is being configured
 * from the provider's class name. It then fills the app dropdown, restores any saved choice, and
 * only after that builds the two grids, so their highlighted cell matches the restored values. The
 * dropdown and grid adapters write straight into the activity's selection fields, while useEmoji
 * decides which of those fields gets saved. Pressing save writes the preferences through the
 * matching launcher object, broadcasts an update aimed at that provider class, and returns
 * RESULT_OK with the widget id.
 */
package com.evviro.i.widgets.pack.widgets.applauncher

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.evviro.i.widgets.pack.R

import java.util.Locale

/**
 * Configuration screen started by the app widget host with EXTRA_APPWIDGET_ID in its extras. Every
 * variant shares this one screen, and the isWidgetAppLauncher flags decide which launcher object
 * loads and saves the preferences.
 */
class AppLauncherWidgetConfigActivity : AppCompatActivity() {

    // Create a simple data class to hold app info
    data class AppInfo(
        val appName: String,
        val packageName: String,
        val icon: Drawable,
        var isSelected: Boolean = false
    )

    private lateinit var appDropdown: AutoCompleteTextView
    private lateinit var emojiGridView: RecyclerView
    private lateinit var customIconsGridView: RecyclerView
    private lateinit var saveButton: MaterialButton
    private lateinit var cancelButton: MaterialButton
    private lateinit var emojiToggleButton: MaterialButton
    private lateinit var customIconToggleButton: MaterialButton
    private lateinit var titleTextView: TextView
    private lateinit var emojiSectionTitle: TextView

    /**
     * Built only by setupAppDropdown, which runs after the installed apps have loaded, so code
     * that runs before loadInstalledApps must not touch it.
     */
    private lateinit var appAdapter: AppDropdownAdapter
    private lateinit var emojiAdapter: EmojiAdapter
    private lateinit var customIconAdapter: CustomIconAdapter
    /**
     * Set either by a dropdown pick or by restoring a saved app. The save handler does nothing
     * while it is null, and the save button stays disabled until one of those two paths sets it.
     */
    private var selectedApp: AppInfo? = null
    /**
     * Default emoji used when nothing is restored. EmojiAdapter reads it once, when it is
     * constructed, to pick the highlighted cell.
     */
    private var selectedEmoji: String = "\ud83d\ude80"
    /**
     * Default drawable name. It is also an entry in customIcons, so a first-time setup highlights
     * that cell rather than falling back to index 0.
     */
    private var selectedCustomIcon: String = "ic_launcher_icon_default"
    /**
     * Left at INVALID_APPWIDGET_ID only when the launching intent carries no id, and in that case
     * onCreate finishes before any view is set up.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Chooses which value gets saved and which panel is shown. False means the custom icon grid,
     * or the custom text field for the launcher2 variant. It changes only in the toggle listeners
     * and when a saved widget is restored.
     */
    private var useEmoji = false

    // Flag to check which widget we're configuring
    private var isWidgetAppLauncher2 = false
    /**
     * Each flag comes from a substring test on the provider class name in onCreate. Both the load
     * chain and the save chain check the flags from 9 down to 2, so when a name matches more than
     * one, the highest number wins.
     */
    private var isWidgetAppLauncher3 = false
    private var isWidgetAppLauncher4 = false
    private var isWidgetAppLauncher5 = false
    private var isWidgetAppLauncher6 = false
    private var isWidgetAppLauncher7 = false
    private var isWidgetAppLauncher8 = false
    private var isWidgetAppLauncher9 = false

    /**
     * Text saved by the launcher2 variant when useEmoji is false. It starts as "APP", is
     * overwritten from saved preferences on restore, and the watcher from setupGrids then keeps it
     * in step with every edit of the input field.
     */
    private var selectedCustomText: String = "APP"

    // List to store installed apps
    private val installedApps = mutableListOf<AppInfo>()

    // Emojis offered in the emoji grid
    private val emojis = listOf(
        // Faces & emotions
        "\ud83d\ude02", "\u2764\ufe0f", "\ud83d\ude0d", "\ud83e\udd23", "\ud83d\ude0a", "\ud83d\ude4f", "\ud83d\ude2d", "\ud83e\udd70",
        "\ud83d\ude18", "\ud83d\udc4d", "\ud83d\udc95", "\ud83d\ude01", "\ud83d\udd25", "\ud83e\udd7a", "\ud83d\ude05", "\ud83e\udd14",
        "\ud83d\ude0e", "\ud83d\ude22", "\ud83d\udc4f", "\ud83d\ude4c", "\ud83d\udc80", "\ud83e\udd17", "\ud83d\ude29", "\ud83d\ude06",
        "\ud83e\udd29", "\ud83d\udc40", "\ud83d\ude0f", "\ud83d\ude34", "\ud83e\udd24", "\ud83d\ude07",

        // Technology & devices
        "\ud83d\udcf1", "\ud83d\udcbb", "\ud83d\udda5\ufe0f", "\ud83d\udda8\ufe0f", "\ud83d\udd79\ufe0f", "\ud83e\udde0", "\ud83e\uddee", "\ud83d\udcbe",
        "\ud83d\udce1", "\ud83d\udcdf", "\ud83d\udcde", "\u260e\ufe0f", "\ud83d\udcfa", "\ud83c\udfae", "\ud83d\uddb2\ufe0f", "\ud83d\udd0b",
        "\ud83d\udd0c", "\ud83d\udcf7", "\ud83c\udfa5", "\ud83d\udcf8",

        // Office & documents
        "\ud83d\udcdd", "\ud83d\udcda", "\ud83d\udcd6", "\ud83d\udcf0", "\u2709\ufe0f", "\ud83d\udce9", "\ud83d\udce8", "\ud83d\udcec",
        "\ud83d\udce6", "\ud83d\udcc5", "\ud83d\udcc6", "\ud83d\udcca", "\ud83d\udcc8", "\ud83d\udcc9", "\ud83d\udcc1", "\ud83d\udcc2",
        "\ud83d\udcce", "\ud83d\udccc", "\ud83d\uddc2\ufe0f", "\ud83d\udccb", "\ud83d\udcc7", "\ud83d\uddc3\ufe0f", "\ud83d\uddc4\ufe0f",

        // Security & tools
        "\ud83d\udd12", "\ud83d\udd13", "\ud83d\udd11", "\ud83e\uddf7", "\ud83d\udd0d", "\ud83d\udd0e", "\ud83d\udd10", "\u2699\ufe0f",
        "\ud83d\udd27", "\ud83d\udd28", "\ud83d\udee0\ufe0f", "\ud83d\udd04", "\ud83d\udd01", "\ud83d\udd02", "\ud83d\udd03",

        // Navigation & arrows
        "\ud83d\udd19", "\ud83d\udd1b", "\ud83d\udd1c", "\ud83d\udd1a", "\ud83c\udd97", "\ud83c\udd92", "\ud83c\udd95", "\ud83c\udd99",
        "\ud83d\udd1d", "\u23f0", "\u23f1\ufe0f", "\u23f3", "\ud83c\udf10", "\ud83d\udef0\ufe0f",

        // Communication
        "\ud83d\udcf6", "\ud83d\udcf3", "\ud83d\udcf4", "\ud83d\udcf2", "\ud83d\udcac", "\ud83d\udce1",

        // Web & connectivity
        "\ud83c\udf0d", "\ud83c\udf0e", "\ud83c\udf0f", "\ud83d\udcbb", "\ud83d\udce5", "\ud83d\udce4",
        "\ud83d\udd17", "\ud83c\udf10", "\ud83d\udd87\ufe0f", "\ud83e\udea2", "\ud83d\udd17", "\ud83d\udd0d",

        // Entertainment
        "\ud83c\udfb5", "\ud83c\udfb6", "\ud83c\udfbc", "\ud83c\udfa4", "\ud83c\udfa7", "\ud83c\udfac", "\ud83c\udfad", "\ud83c\udfa8",
        "\ud83c\udf9f\ufe0f", "\ud83c\udf9e\ufe0f", "\ud83d\udcfd\ufe0f", "\ud83d\udcc0", "\ud83d\udcbf", "\ud83d\udcfc",

        // Audio & music
        "\ud83d\udcfb", "\ud83c\udf99\ufe0f", "\ud83e\ude97", "\ud83c\udfb7", "\ud83c\udfba", "\ud83c\udfb8",

        // Games & fun
        "\ud83c\udfaf", "\ud83c\udccf", "\ud83c\udfb2", "\ud83c\udfb0", "\u265f\ufe0f", "\ud83e\udde9", "\ud83c\udfae", "\ud83e\ude84",

        // Celebration & rewards
        "\ud83c\udf89", "\ud83c\udf8a", "\ud83d\ude80", "\u26a1", "\ud83d\udd25", "\u2b50", "\ud83c\udf1f",
        "\ud83d\udca1", "\u2728", "\ud83d\udcab", "\ud83c\udf08",

        // Space & weather
        "\ud83e\ude90", "\ud83d\udca5", "\u2604\ufe0f", "\ud83c\udf2a\ufe0f", "\ud83c\udf0a", "\ud83c\udf0c",

        // Fantasy & sci-fi
        "\ud83e\uddff", "\ud83d\udef8", "\ud83d\udc7e", "\ud83e\udd16", "\ud83d\udc7d",

        // Gestures & hands
        "\ud83d\udc4d", "\ud83d\udc4e", "\ud83d\udc4f", "\ud83d\ude4c", "\ud83d\ude4f", "\ud83e\udd1d", "\ud83d\udcaa", "\ud83e\udd18",
        "\ud83d\udc4c", "\u270c\ufe0f", "\ud83d\udc4b", "\ud83e\udd19", "\ud83d\udd96", "\ud83d\ude4b",

        // People & roles
        "\ud83e\uddd1\u200d\ud83d\udcbb", "\ud83d\udc68\u200d\ud83d\udcbb", "\ud83d\udc69\u200d\ud83d\udcbb", "\ud83e\uddd1\u200d\ud83c\udfa4", "\ud83e\uddd1\u200d\ud83d\udd27", "\ud83e\uddd1\u200d\ud83d\ude80",

        // Vehicles
        "\ud83d\ude97", "\ud83d\ude95", "\ud83d\ude99", "\ud83d\ude93", "\ud83d\ude91", "\ud83d\ude92", "\ud83d\ude8c", "\ud83d\ude8e",
        "\ud83c\udfcd\ufe0f", "\ud83d\udef5", "\ud83d\udef4", "\ud83d\udef9", "\ud83d\udeb2",

        // Aircraft & trains
        "\u2708\ufe0f", "\ud83d\ude80", "\ud83d\ude81", "\ud83d\ude82", "\ud83d\ude89",

        // Ships & water transport
        "\u26f4\ufe0f", "\ud83d\udea2",

        // Food items
        "\ud83c\udf54", "\ud83c\udf5f", "\ud83c\udf2d", "\ud83c\udf55", "\ud83c\udf5c", "\ud83c\udf63",

        // Sweets & desserts
        "\ud83c\udf69", "\ud83c\udf6a", "\ud83c\udf70", "\ud83c\udf6b",

        // Beverages
        "\u2615", "\ud83e\uddcb", "\ud83c\udf79", "\ud83c\udf7a", "\ud83c\udf7b", "\ud83e\udd64", "\ud83e\udd5b",

        // Fruits
        "\ud83c\udf4e", "\ud83c\udf47", "\ud83c\udf49",

        // Moon phases
        "\ud83c\udf1e", "\ud83c\udf1d", "\ud83c\udf1a", "\ud83c\udf15", "\ud83c\udf16", "\ud83c\udf17", "\ud83c\udf18", "\ud83c\udf11", "\ud83c\udf19", "\u2b50",

        // Weather
        "\ud83c\udf27\ufe0f", "\ud83c\udf26\ufe0f", "\ud83c\udf28\ufe0f", "\ud83c\udf29\ufe0f", "\u2744\ufe0f", "\u26c8\ufe0f", "\u2600\ufe0f", "\ud83c\udf24\ufe0f", "\ud83c\udf25\ufe0f", "\ud83c\udf2b\ufe0f",

        // Notifications & symbols
        "\ud83d\udd14", "\ud83d\udd15", "\ud83d\udd0a", "\ud83d\udd08", "\ud83d\udce3", "\ud83d\udce2", "\ud83d\udcac", "\ud83d\udcad", "\ud83d\udde8\ufe0f", "\ud83d\uddef\ufe0f",
        "\u2757", "\u2753", "\u26a0\ufe0f", "\u2705", "\u274c", "\u2795", "\u2796", "\u2797", "\u27b0", "\u27bf"
    )
    
    // Drawable names offered in the custom icon grid
    private val customIcons = listOf(
        "ic_folderapp_a",
        "ic_folderapp_potted_plant",
        "ic_folderapp_push_pin_simple",
        "ic_folderapp_quotes",
        "ic_folderapp_reddit",
        "ic_folderapp_rocket",
        "ic_folderapp_snapchat",
        "ic_folderapp_spade",
        "ic_folderapp_squares_four",
        "ic_folderapp_star",
        "ic_folderapp_sticker",
        "ic_folderapp_sun",
        "ic_folderapp_sunglasses",
        "ic_folderapp_threads",
        "ic_folderapp_thumbs_up",
        "ic_folderapp_tiktok",
        "ic_folderapp_tree_palm",
        "ic_folderapp_tumblr",
        "ic_folderapp_twitch",
        "ic_folderapp_twitter",
        "ic_folderapp_user_circle",
        "ic_folderapp_watch",
        "ic_folderapp_windows",
        "ic_folderapp_x",
        "ic_folderapp_youtube",
        "ic_folderapp_address_book",
        "ic_folderapp_ai",
        "ic_folderapp_airplane",
        "ic_folderapp_amazon",
        "ic_folderapp_android",
        "ic_folderapp_apple_podcasts",
        "ic_folderapp_archive",
        "ic_folderapp_arrow_circle_down",
        "ic_folderapp_arrow_circle_down_left",
        "ic_folderapp_arrow_circle_down_right",
        "ic_folderapp_arrow_circle_left",
        "ic_folderapp_arrow_circle_right",
        "ic_folderapp_arrow_circle_up",
        "ic_folderapp_arrow_circle_up_left",
        "ic_folderapp_arrow_circle_up_right",
        "ic_folderapp_article",
        "ic_folderapp_axe",
        "ic_folderapp_baby",
        "ic_folderapp_bag",
        "ic_folderapp_balloon",
        "ic_folderapp_battery_charging_vertical",
        "ic_folderapp_beach_ball",
        "ic_folderapp_beer_stein",
        "ic_folderapp_bell",
        "ic_folderapp_bicycle",
        "ic_folderapp_binary",
        "ic_folderapp_bluetooth_connected",
        "ic_folderapp_book",
        "ic_folderapp_book_bookmark",
        "ic_folderapp_books",
        "ic_folderapp_bug",
        "ic_folderapp_butterfly",
        "ic_folderapp_cactus",
        "ic_folderapp_camera",
        "ic_folderapp_car",
        "ic_folderapp_cardholder",
        "ic_folderapp_cards_three",
        "ic_folderapp_caret_circle_double_down",
        "ic_folderapp_caret_circle_double_up",
        "ic_folderapp_caret_double_down",
        "ic_folderapp_caret_double_left",
        "ic_folderapp_caret_double_right",
        "ic_folderapp_caret_double_up",
        "ic_folderapp_carrot",
        "ic_folderapp_chat",
        "ic_folderapp_chatgpt",
        "ic_folderapp_check_fat",
        "ic_folderapp_circles_four",
        "ic_folderapp_circles_three",
        "ic_folderapp_cloud",
        "ic_folderapp_cloud_sun",
        "ic_folderapp_compass",
        "ic_folderapp_cube",
        "ic_folderapp_currency_circle_dollar",
        "ic_folderapp_cursor_click",
        "ic_folderapp_eyedropper_sample",
        "ic_folderapp_eyes",
        "ic_folderapp_file",
        "ic_folderapp_fire",
        "ic_folderapp_game_controller",
        "ic_folderapp_gift",
        "ic_folderapp_globe",
        "ic_folderapp_globe_hemisphere_east",
        "ic_folderapp_google_photos",
        "ic_folderapp_heart",
        "ic_folderapp_heart_break",
        "ic_folderapp_instagram",
        "ic_folderapp_jeep",
        "ic_folderapp_mastodon",
        "ic_folderapp_messenger",
        "ic_folderapp_moon",
        "ic_folderapp_orange",
        "ic_folderapp_paw_print",
        "ic_folderapp_pen",
        "ic_folderapp_phone",
        "ic_folderapp_ping_pong",
        "ic_folderapp_pinterest",
        "ic_launcher_icon_default",
        "ic_launcher_icon_home",
        "ic_launcher_icon_phone"
    )

    /**
     * The order of steps matters. The layout must be set before initViews assigns the lateinit
     * view fields. Saved state must be restored before setupGrids builds adapters that read
     * selectedEmoji and selectedCustomIcon. saveButton is disabled before the restore step, which
     * may enable it again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set up the activity as not successful by default
        setResult(RESULT_CANCELED)

        // Set statusbar colors
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The call above lays content out edge to edge, so this color is what appears behind the
        // status bar.
        window.statusBarColor = ContextCompat.getColor(this, R.color.widget_background)

        // Extract the widget ID and validate it
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Without a valid id nothing could be stored or broadcast, so the activity ends here. The
        // RESULT_CANCELED set at the top is what the host receives.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // Check which widget we're working with
        val widgetInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId)
        // The variant is told apart only by text inside the provider class name. For example, a
        // name containing "launcher5" sets isWidgetAppLauncher5 and leaves the other seven flags
        // false.
        val widgetProviderClass = widgetInfo.provider.className

        // These are plain substring tests. A name containing none of "launcher2" through
        // "launcher9" leaves every flag false, and the else branches for launcher1 handle it.
        isWidgetAppLauncher2 = widgetProviderClass.contains("launcher2")
        isWidgetAppLauncher3 = widgetProviderClass.contains("launcher3")
        isWidgetAppLauncher4 = widgetProviderClass.contains("launcher4")
        isWidgetAppLauncher5 = widgetProviderClass.contains("launcher5")
        isWidgetAppLauncher6 = widgetProviderClass.contains("launcher6")
        isWidgetAppLauncher7 = widgetProviderClass.contains("launcher7")
        isWidgetAppLauncher8 = widgetProviderClass.contains("launcher8")
        isWidgetAppLauncher9 = widgetProviderClass.contains("launcher9")

        // Initialize the application interface
        setContentView(R.layout.app_launcher_widget_config)

        // Link UI components
        initViews()
        // setupFonts and applyEntranceAnimation both use views from the layout set just above, so
        // they must run after setContentView and initViews.
        setupFonts()
        applyEntranceAnimation()

        // Enabled again either by restoring a saved app in a setupExistingWidget method or by
        // picking an app in the dropdown.
        saveButton.isEnabled = false

        // The listeners are wired before saved state is restored. Each setupExistingWidget method
        // therefore calls updateToggleButtonState again once the restored useEmoji value is known.
        setupToggleButtons()

        // Load apps and set up UI
        loadInstalledApps()

        // Show the appropriate toggle button text based on widget type
        if (isWidgetAppLauncher2) {
            // Only the launcher2 variant offers free text in place of the drawable grid, so only
            // there does the second toggle name text instead of icons.
            customIconToggleButton.text = "Custom Text"
        } else {
            customIconToggleButton.text = "Custom Icons"
        }

        // Load preferences for each widget type
        if (isWidgetAppLauncher9) {
            // Each branch asks its own variant's launcher object for a saved app. A null result
            // means first-time setup: useEmoji stays false and the default non-emoji panel is
            // shown.
            val savedApp = launcher9.loadAppPref(this, appWidgetId)
            if (savedApp != null) {
                setupExistingWidget9(savedApp)
            } else {
                showCustomIconGrid()
            }
        } else if (isWidgetAppLauncher8) {
            val savedApp = launcher8.loadAppPref(this, appWidgetId)
            if (savedApp != null) {
                setupExistingWidget8(savedApp)
            } else {
                showCustomIconGrid()
            }
        } else if (isWidgetAppLauncher7) {
            val savedApp = launcher7.loadAppPref(this, appWidgetId)
            if (savedApp != null) {
                setupExistingWidget7(savedApp)
            } else {
                showCustomIconGrid()
            }
        } else if (isWidgetAppLauncher6) {
            val savedApp = launcher6.loadAppPref(this, appWidgetId)
            if (savedApp != null) {
                setupExistingWidget6(savedApp)
            } else {
                showCustomIconGrid()
            }
        } else if (isWidgetAppLauncher5) {
            val savedApp = launcher5.loadAppPref(this, appWidgetId)
            if (savedApp != null) {
                setupExistingWidget5(savedApp)
            } else {
                showCustomIconGrid()
            }
        } else if (isWidgetAppLauncher4) {
            val savedApp = launcher4.loadAppPref(this, appWidgetId)
            if (savedApp != null) {
                setupExistingWidget4(savedApp)
            } else {
                showCustomIconGrid()
            }
        } else if (isWidgetAppLauncher3) {
            val savedApp = launcher3.loadAppPref(this, appWidgetId)
            if (savedApp != null) {
                setupExistingWidget3(savedApp)
            } else {
                showCustomIconGrid()
            }
        } else if (isWidgetAppLauncher2) {
            val savedApp = launcher2.loadAppPref(this, appWidgetId)
            if (savedApp != null) {
                setupExistingWidget2(savedApp)
            } else {
                // The text variant starts on the text field rather than the icon grid, prefilled
                // with the default "APP".
                showCustomTextInput()
            }
        } else {
            // No flag set means the launcher1 store, which is the same choice the save handler
            // makes in its else branch.
            val savedApp = launcher1.loadAppPref(this, appWidgetId)
            if (savedApp != null) {
                setupExistingWidget(savedApp)
            } else {
                showCustomIconGrid()
            }
        }

        // The grids are built only now so both adapters see the restored selectedEmoji and
        // selectedCustomIcon when they work out which cell to highlight.
        setupGrids()
        setupButtons()
    }

    /**
     * Loads a font file from the app's assets for the title and the section heading. Any
     * exception, such as a missing asset, is swallowed and the default typeface stays.
     */
    private fun setupFonts() {
        try {
            // Load the font from assets
            val nothingFont = Typeface.createFromAsset(assets, "font/nothing.ttf")

            // Apply to TextViews
            titleTextView.typeface = nothingFont
            emojiSectionTitle.typeface = nothingFont
        } catch (e: Exception) {
            // Just continue if font loading fails
        }
    }

    /**
     * Restores a launcher1 widget. The saved app fills selectedApp and the dropdown text, and the
     * saved useEmoji flag picks which stored value is read back and which panel is shown. The save
     * button is enabled because an app is already chosen. setupExistingWidget3 through
     * setupExistingWidget9 repeat these steps with their own launcher objects.
     */
    private fun setupExistingWidget(savedApp: AppInfo) {
        selectedApp = savedApp
        val savedUseEmoji = launcher1.shouldUseEmoji(this, appWidgetId)
        useEmoji = savedUseEmoji

        // Update UI with the saved app
        appDropdown.setText(savedApp.appName, false)

        // Show/hide appropriate grid based on the saved preference
        if (savedUseEmoji) {
            selectedEmoji = launcher1.loadEmojiPref(this, appWidgetId)
            showEmojiGrid()
        } else {
            selectedCustomIcon = launcher1.loadCustomIconPref(this, appWidgetId)
            showCustomIconGrid()
        }

        saveButton.isEnabled = true
        updateToggleButtonState()
    }

    /**
     * Same steps as the launcher1 restore, except that the non-emoji case reads the stored text
     * into selectedCustomText and shows the text field instead of the icon grid.
     */
    private fun setupExistingWidget2(savedApp: AppInfo) {
        selectedApp = savedApp
        val savedUseEmoji = launcher2.shouldUseEmoji(this, appWidgetId)
        useEmoji = savedUseEmoji

        // Update UI with the saved app
        appDropdown.setText(savedApp.appName, false)

        // Show/hide appropriate grid based on the saved preference
        if (savedUseEmoji) {
            selectedEmoji = launcher2.loadEmojiPref(this, appWidgetId)
            showEmojiGrid()
        } else {
            selectedCustomText = launcher2.loadCustomTextPref(this, appWidgetId)
            showCustomTextInput()
        }

        saveButton.isEnabled = true
        updateToggleButtonState()
    }

    private fun setupExistingWidget3(savedApp: AppInfo) {
        selectedApp = savedApp
        val savedUseEmoji = launcher3.shouldUseEmoji(this, appWidgetId)
        useEmoji = savedUseEmoji

        // Update UI with the saved app
        appDropdown.setText(savedApp.appName, false)

        // Show/hide appropriate grid based on the saved preference
        if (savedUseEmoji) {
            selectedEmoji = launcher3.loadEmojiPref(this, appWidgetId)
            showEmojiGrid()
        } else {
            selectedCustomIcon = launcher3.loadCustomIconPref(this, appWidgetId)
            showCustomIconGrid()
        }

        saveButton.isEnabled = true
        updateToggleButtonState()
    }

    private fun setupExistingWidget4(savedApp: AppInfo) {
        selectedApp = savedApp
        val savedUseEmoji = launcher4.shouldUseEmoji(this, appWidgetId)
        useEmoji = savedUseEmoji

        // Update UI with the saved app
        appDropdown.setText(savedApp.appName, false)

        // Show/hide appropriate grid based on the saved preference
        if (savedUseEmoji) {
            selectedEmoji = launcher4.loadEmojiPref(this, appWidgetId)
            showEmojiGrid()
        } else {
            selectedCustomIcon = launcher4.loadCustomIconPref(this, appWidgetId)
            showCustomIconGrid()
        }

        saveButton.isEnabled = true
        updateToggleButtonState()
    }

    private fun setupExistingWidget5(savedApp: AppInfo) {
        selectedApp = savedApp
        val savedUseEmoji = launcher5.shouldUseEmoji(this, appWidgetId)
        useEmoji = savedUseEmoji

        // Update UI with the saved app
        appDropdown.setText(savedApp.appName, false)

        // Show/hide appropriate grid based on the saved preference
        if (savedUseEmoji) {
            selectedEmoji = launcher5.loadEmojiPref(this, appWidgetId)
            showEmojiGrid()
        } else {
            selectedCustomIcon = launcher5.loadCustomIconPref(this, appWidgetId)
            showCustomIconGrid()
        }

        saveButton.isEnabled = true
        updateToggleButtonState()
    }

    private fun setupExistingWidget6(savedApp: AppInfo) {
        selectedApp = savedApp
        val savedUseEmoji = launcher6.shouldUseEmoji(this, appWidgetId)
        useEmoji = savedUseEmoji

        // Update UI with the saved app
        appDropdown.setText(savedApp.appName, false)

        // Show/hide appropriate grid based on the saved preference
        if (savedUseEmoji) {
            selectedEmoji = launcher6.loadEmojiPref(this, appWidgetId)
            showEmojiGrid()
        } else {
            selectedCustomIcon = launcher6.loadCustomIconPref(this, appWidgetId)
            showCustomIconGrid()
        }

        saveButton.isEnabled = true
        updateToggleButtonState()
    }

    private fun setupExistingWidget7(savedApp: AppInfo) {
        selectedApp = savedApp
        val savedUseEmoji = launcher7.shouldUseEmoji(this, appWidgetId)
        useEmoji = savedUseEmoji

        // Update UI with the saved app
        appDropdown.setText(savedApp.appName, false)

        // Show/hide appropriate grid based on the saved preference
        if (savedUseEmoji) {
            selectedEmoji = launcher7.loadEmojiPref(this, appWidgetId)
            showEmojiGrid()
        } else {
            selectedCustomIcon = launcher7.loadCustomIconPref(this, appWidgetId)
            showCustomIconGrid()
        }

        saveButton.isEnabled = true
        updateToggleButtonState()
    }

    private fun setupExistingWidget8(savedApp: AppInfo) {
        selectedApp = savedApp
        val savedUseEmoji = launcher8.shouldUseEmoji(this, appWidgetId)
        useEmoji = savedUseEmoji

        // Update UI with the saved app
        appDropdown.setText(savedApp.appName, false)

        // Show/hide appropriate grid based on the saved preference
        if (savedUseEmoji) {
            selectedEmoji = launcher8.loadEmojiPref(this, appWidgetId)
            showEmojiGrid()
        } else {
            selectedCustomIcon = launcher8.loadCustomIconPref(this, appWidgetId)
            showCustomIconGrid()
        }

        saveButton.isEnabled = true
        updateToggleButtonState()
    }

    private fun setupExistingWidget9(savedApp: AppInfo) {
        selectedApp = savedApp
        val savedUseEmoji = launcher9.shouldUseEmoji(this, appWidgetId)
        useEmoji = savedUseEmoji

        // Update UI with the saved app
        appDropdown.setText(savedApp.appName, false)

        // Show/hide appropriate grid based on the saved preference
        if (savedUseEmoji) {
            selectedEmoji = launcher9.loadEmojiPref(this, appWidgetId)
            showEmojiGrid()
        } else {
            selectedCustomIcon = launcher9.loadCustomIconPref(this, appWidgetId)
            showCustomIconGrid()
        }

        saveButton.isEnabled = true
        updateToggleButtonState()
    }

    /**
     * Must run after setContentView, since each lookup searches the layout set there. All later
     * setup methods rely on these fields being assigned.
     */
    private fun initViews() {
        appDropdown = findViewById(R.id.app_dropdown)
        emojiGridView = findViewById(R.id.emoji_grid)
        customIconsGridView = findViewById(R.id.custom_icons_grid)
        saveButton = findViewById(R.id.save_button)
        cancelButton = findViewById(R.id.cancel_button)
        emojiToggleButton = findViewById(R.id.emoji_toggle_button)
        customIconToggleButton = findViewById(R.id.custom_icon_toggle_button)
        titleTextView = findViewById(R.id.title_text)
        emojiSectionTitle = findViewById(R.id.emoji_section_title)
    }

    /**
     * Each toggle acts only when it would actually switch modes, so extra taps on the active one
     * change nothing. The final call paints the buttons for the current useEmoji value.
     */
    private fun setupToggleButtons() {
        emojiToggleButton.setOnClickListener {
            if (!useEmoji) {
                useEmoji = true
                showEmojiGrid()
                updateToggleButtonState()
            }
        }

        customIconToggleButton.setOnClickListener {
            if (useEmoji) {
                useEmoji = false
                // Leaving emoji mode opens the text field for launcher2 and the icon grid for
                // every other variant, matching what the save methods will write.
                if (isWidgetAppLauncher2) {
                    showCustomTextInput()
                } else {
                    showCustomIconGrid()
                }
                updateToggleButtonState()
            }
        }

        updateToggleButtonState()
    }

    /**
     * Marks the active mode: its button is disabled and drawn in the accent color, while the other
     * button stays enabled in the normal text color. For example, with useEmoji true the emoji
     * button is disabled and the heading reads "Select Icon" for every variant.
     */
    private fun updateToggleButtonState() {
        val accentColor = ContextCompat.getColor(this, R.color.widget_accent)
        val textColor = ContextCompat.getColor(this, R.color.widget_text)

        if (useEmoji) {
            emojiToggleButton.isEnabled = false
            customIconToggleButton.isEnabled = true

            emojiToggleButton.setTextColor(accentColor)
            customIconToggleButton.setTextColor(textColor)

            emojiSectionTitle.text = "Select Icon"
        } else {
            emojiToggleButton.isEnabled = true
            customIconToggleButton.isEnabled = false

            emojiToggleButton.setTextColor(textColor)
            customIconToggleButton.setTextColor(accentColor)

            // Only the text variant outside emoji mode shows a different heading.
            emojiSectionTitle.text = if (isWidgetAppLauncher2) "Customize Text" else "Select Icon"
        }
    }

    /**
     * Rebuilds installedApps from every activity that answers ACTION_MAIN with CATEGORY_LAUNCHER,
     * then attaches the dropdown adapter. If anything throws, the user gets a toast and the
     * dropdown is left without an adapter.
     */
    private fun loadInstalledApps() {
        try {
            val pm = packageManager

            // Clear the list if we're reloading
            installedApps.clear()

            // Query launchable activities
            val mainIntent = Intent(Intent.ACTION_MAIN, null)
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)

            val resolveInfoList = pm.queryIntentActivities(mainIntent, 0)

            // Entries whose label or icon fails to load become null and are dropped. An app with
            // several launcher activities keeps only its first entry per package. Names are sorted
            // case-insensitively, so "zoo", "Alpha" and "beta" come out as Alpha, beta, zoo.
            val apps = resolveInfoList.asSequence()
                .map { resolveInfo -> resolveAppInfo(pm, resolveInfo) }
                .filterNotNull()
                .distinctBy(::packageNameOf)
                .sortedBy { it.appName.lowercase(Locale.ROOT) }
                .toList()

            // The adapter copies this list into its filtered view when it is built, so the list
            // must be filled before setupAppDropdown runs.
            installedApps.addAll(apps)
            setupAppDropdown()

        } catch (e: Exception) {
            Toast.makeText(this, "Error loading apps", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Key for distinctBy: two entries count as the same app when their package names are equal.
     */
    private fun packageNameOf(info: AppInfo): String = info.packageName

    /**
     * Label and icon come from the application rather than from the launcher activity, so every
     * entry of one package looks the same. Returning null instead of throwing lets one package
     * that fails to load be skipped without losing the rest of the list.
     */
    private fun resolveAppInfo(pm: PackageManager, resolveInfo: ResolveInfo): AppInfo? {
        return try {
            val appInfo = resolveInfo.activityInfo.applicationInfo
            val appName = appInfo.loadLabel(pm).toString()
            val packageName = appInfo.packageName
            // Load app icon
            val icon = appInfo.loadIcon(pm)
            AppInfo(appName, packageName, icon)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Wires the adapter, the open-on-tap behavior and the selection handler. Filtering and item
     * lookups all go through AppDropdownAdapter's own filtered list.
     */
    private fun setupAppDropdown() {
        appAdapter = AppDropdownAdapter(this, R.layout.app_dropdown_item, installedApps)
        appDropdown.setAdapter(appAdapter)

        // Configure dropdown to show on every click
        appDropdown.threshold = 1  // Start filtering after 1 character
        // A tap clears the field and filters with null, which performFiltering treats as an empty
        // query, so the full list opens even when an app name is already shown. selectedApp itself
        // is not cleared by this.
        appDropdown.setOnClickListener {
            appDropdown.setText("", false)  // Clear current filter
            appAdapter.filter.filter(null)
            appDropdown.showDropDown()
        }

        // Show dropdown when focused
        appDropdown.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Same reset when focus arrives, so entering the field any way other than a tap
                // also lists every app.
                appDropdown.setText("", false)  // Clear current filter
                appAdapter.filter.filter(null)
                appDropdown.showDropDown()
            }
        }

        // Configure the onItemClick listener to handle selection
        appDropdown.setOnItemClickListener { _, _, position, _ ->
            val selectedAppInfo = appAdapter.getItem(position)

            // getItem reads the filtered list, so position indexes what the user actually saw.
            // setText with filtering off shows the name without reopening the list, and clearFocus
            // means the next focus gain clears and reopens it again.
            if (selectedAppInfo != null) {
                selectedApp = selectedAppInfo
                saveButton.isEnabled = true
                appDropdown.setText(selectedAppInfo.appName, false)
                appDropdown.clearFocus()
            }
        }
    }

    /**
     * Each of the three show methods leaves just one of emoji grid, icon grid and text layout
     * visible. None of them changes useEmoji; callers set it themselves.
     */
    private fun showEmojiGrid() {
        emojiGridView.visibility = View.VISIBLE
        customIconsGridView.visibility = View.GONE

        // Hide the custom text layout if it exists
        val customTextLayout = findViewById<View>(R.id.custom_text_layout)
        // findViewById returns null when the current layout has no view with this id, so the check
        // lets the same code run with layouts that have no text section.
        if (customTextLayout != null) {
            customTextLayout.visibility = View.GONE
        }
    }

    /**
     * The panel for non-emoji mode in every variant except launcher2, and the first-time default
     * for those variants.
     */
    private fun showCustomIconGrid() {
        emojiGridView.visibility = View.GONE
        customIconsGridView.visibility = View.VISIBLE

        // Hide the custom text layout if it exists
        val customTextLayout = findViewById<View>(R.id.custom_text_layout)
        if (customTextLayout != null) {
            customTextLayout.visibility = View.GONE
        }
    }

    /**
     * Hides both grids and shows the text field prefilled with selectedCustomText. Whether or not
     * the watcher from setupGrids is attached yet, this setText only writes back the value it came
     * from.
     */
    private fun showCustomTextInput() {
        emojiGridView.visibility = View.GONE
        customIconsGridView.visibility = View.GONE

        // Show the custom text layout if it exists
        val customTextLayout = findViewById<View>(R.id.custom_text_layout)
        val customTextInput = findViewById<EditText>(R.id.custom_text_input)

        if (customTextLayout != null) {
            customTextLayout.visibility = View.VISIBLE
        }

        // Load current custom text if available
        if (customTextInput != null) {
            customTextInput.setText(selectedCustomText)
        }

        // Focus and show keyboard
        if (customTextInput != null) {
            customTextInput.requestFocus()
        }
        if (customTextInput != null) {
            // The keyboard request is posted to the field's queue so it runs after the visibility
            // change and focus request above have been processed.
            customTextInput.post {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(customTextInput, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    /**
     * Builds both grids once saved state is known, with five emoji columns and four icon columns.
     * Each adapter computes its highlighted cell in its constructor.
     */
    private fun setupGrids() {
        // Setup emoji grid
        emojiAdapter = EmojiAdapter(emojis)
        emojiGridView.layoutManager = GridLayoutManager(this, 5)
        emojiGridView.adapter = emojiAdapter

        // Setup custom icons grid
        customIconAdapter = CustomIconAdapter(customIcons)
        customIconsGridView.layoutManager = GridLayoutManager(this, 4)
        customIconsGridView.adapter = customIconAdapter

        // Setup custom text input if it exists
        if (isWidgetAppLauncher2) {
            // The watcher is attached only for the text variant. Because afterTextChanged updates
            // selectedCustomText on every edit, saving uses whatever the field holds at that
            // moment.
            val customTextInput = findViewById<EditText>(R.id.custom_text_input)
            customTextInput?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // A null Editable falls back to "APP", but clearing the field yields an empty
                    // string, and that is what gets stored.
                    selectedCustomText = s?.toString() ?: "APP"
                }
            })
        }
    }

    /**
     * Both buttons shrink to 95 percent over 100 ms and do their work in the end action, so the
     * result is set only after that animation. The grow-back animation starts, but the activity is
     * already on its way to finishing.
     */
    private fun setupButtons() {
        cancelButton.setOnClickListener {
            // Add a subtle scale animation when clicking
            it.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .setDuration(100)
                .withEndAction {
                    it.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(100)
                    // Cancelling returns the same RESULT_CANCELED set at the start of onCreate,
                    // without writing any preference.
                    setResult(RESULT_CANCELED)
                    finish()
                }
        }

        // Taps while selectedApp is null are ignored. Otherwise the whole save, broadcast and
        // result run in the end action of the press animation.
        saveButton.setOnClickListener {
            // Save preferences if app is selected
            if (selectedApp != null) {
                // Add a subtle scale animation when clicking
                it.animate()
                    .scaleX(0.95f)
                    .scaleY(0.95f)
                    .setDuration(100)
                    .withEndAction {
                        it.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(100)
                        // Update the widget with proper intent
                        val resultValue = Intent().apply {
                            // An ACTION_APPWIDGET_UPDATE carrying just this id in
                            // EXTRA_APPWIDGET_IDS. It is sent after the preferences below are
                            // written, so the provider redraws from the new values.
                            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                        }

                        // Set the appropriate widget provider based on widget type
                        when {
                            // Checked from 9 down to 2 in the same order as in onCreate, so a
                            // widget is saved to the same store it was loaded from. For example, a
                            // class name containing both "launcher3" and "launcher9" is handled as
                            // launcher9 in both places.
                            isWidgetAppLauncher9 -> {
                                saveWidgetAppLauncher9()
                                resultValue.component =
                                    ComponentName(this, launcher9::class.java)
                            }

                            isWidgetAppLauncher8 -> {
                                saveWidgetAppLauncher8()
                                resultValue.component =
                                    ComponentName(this, launcher8::class.java)
                            }

                            isWidgetAppLauncher7 -> {
                                saveWidgetAppLauncher7()
                                resultValue.component =
                                    ComponentName(this, launcher7::class.java)
                            }

                            isWidgetAppLauncher6 -> {
                                saveWidgetAppLauncher6()
                                resultValue.component =
                                    ComponentName(this, launcher6::class.java)
                            }

                            isWidgetAppLauncher5 -> {
                                saveWidgetAppLauncher5()
                                resultValue.component =
                                    ComponentName(this, launcher5::class.java)
                            }

                            isWidgetAppLauncher4 -> {
                                saveWidgetAppLauncher4()
                                resultValue.component =
                                    ComponentName(this, launcher4::class.java)
                            }

                            isWidgetAppLauncher3 -> {
                                saveWidgetAppLauncher3()
                                resultValue.component =
                                    ComponentName(this, launcher3::class.java)
                            }

                            isWidgetAppLauncher2 -> {
                                saveWidgetAppLauncher2()
                                resultValue.component =
                                    ComponentName(this, launcher2::class.java)
                            }

                            else -> {
                                // Setting the component makes the update broadcast explicit,
                                // addressed to that one provider class.
                                saveWidgetAppLauncher1()
                                resultValue.component =
                                    ComponentName(this, launcher1::class.java)
                            }
                        }

                        // Notify the widget of the update
                        sendBroadcast(resultValue)

                        // Return success to the host widget
                        val successIntent = Intent().apply {
                            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                        }
                        // A configuration activity returns RESULT_OK with EXTRA_APPWIDGET_ID so
                        // the widget host keeps the widget.
                        setResult(RESULT_OK, successIntent)

                        Toast.makeText(this, "Widget Added!", Toast.LENGTH_SHORT).show()
                        // Apply an exit animation before finishing
                        val fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out)
                        // The 300 ms fade-out matches the 300 ms delay before finish below, so the
                        // card has faded before the activity closes.
                        fadeOut.duration = 300
                        findViewById<CardView>(R.id.config_card_view).startAnimation(fadeOut)

                        // Finish after animation completes
                        findViewById<CardView>(R.id.config_card_view).postDelayed({
                            finish()
                        }, 300)
                    }
            }
        }
    }

    /**
     * Fades the card in over 400 ms. Called from onCreate right after the views are linked.
     */
    private fun applyEntranceAnimation() {
        // Create enter animation for the card view
        val activityView = findViewById<CardView>(R.id.config_card_view)
        val fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
        fadeIn.duration = 400
        activityView.startAnimation(fadeIn)
    }

    /**
     * Writes the app, then either the emoji or the drawable name depending on useEmoji; only the
     * value for the current mode is passed on. The launcher3 through launcher9 savers follow the
     * same steps with their own launcher objects.
     */
    private fun saveWidgetAppLauncher1() {
        selectedApp?.let { app ->
            launcher1.saveAppPref(this, appWidgetId, app)
            if (useEmoji) {
                launcher1.saveEmojiPref(this, appWidgetId, selectedEmoji)
            } else {
                launcher1.saveCustomIconPref(this, appWidgetId, selectedCustomIcon)
            }
        }
    }

    /**
     * Same as the launcher1 saver, except that outside emoji mode the text from the input field is
     * stored in place of a drawable name.
     */
    private fun saveWidgetAppLauncher2() {
        selectedApp?.let { app ->
            launcher2.saveAppPref(this, appWidgetId, app)
            if (useEmoji) {
                launcher2.saveEmojiPref(this, appWidgetId, selectedEmoji)
            } else {
                // Save the custom text instead of icons for the text widget
                launcher2.saveCustomTextPref(this, appWidgetId, selectedCustomText)
            }
        }
    }

    private fun saveWidgetAppLauncher3() {
        selectedApp?.let { app ->
            launcher3.saveAppPref(this, appWidgetId, app)
            if (useEmoji) {
                launcher3.saveEmojiPref(this, appWidgetId, selectedEmoji)
            } else {
                launcher3.saveCustomIconPref(this, appWidgetId, selectedCustomIcon)
            }
        }
    }

    private fun saveWidgetAppLauncher4() {
        selectedApp?.let { app ->
            launcher4.saveAppPref(this, appWidgetId, app)
            if (useEmoji) {
                launcher4.saveEmojiPref(this, appWidgetId, selectedEmoji)
            } else {
                launcher4.saveCustomIconPref(this, appWidgetId, selectedCustomIcon)
            }
        }
    }

    private fun saveWidgetAppLauncher5() {
        selectedApp?.let { app ->
            launcher5.saveAppPref(this, appWidgetId, app)
            if (useEmoji) {
                launcher5.saveEmojiPref(this, appWidgetId, selectedEmoji)
            } else {
                launcher5.saveCustomIconPref(this, appWidgetId, selectedCustomIcon)
            }
        }
    }

    private fun saveWidgetAppLauncher6() {
        selectedApp?.let { app ->
            launcher6.saveAppPref(this, appWidgetId, app)
            if (useEmoji) {
                launcher6.saveEmojiPref(this, appWidgetId, selectedEmoji)
            } else {
                launcher6.saveCustomIconPref(this, appWidgetId, selectedCustomIcon)
            }
        }
    }

    private fun saveWidgetAppLauncher7() {
        selectedApp?.let { app ->
            launcher7.saveAppPref(this, appWidgetId, app)
            if (useEmoji) {
                launcher7.saveEmojiPref(this, appWidgetId, selectedEmoji)
            } else {
                launcher7.saveCustomIconPref(this, appWidgetId, selectedCustomIcon)
            }
        }
    }

    private fun saveWidgetAppLauncher8() {
        selectedApp?.let { app ->
            launcher8.saveAppPref(this, appWidgetId, app)
            if (useEmoji) {
                launcher8.saveEmojiPref(this, appWidgetId, selectedEmoji)
            } else {
                launcher8.saveCustomIconPref(this, appWidgetId, selectedCustomIcon)
            }
        }
    }

    private fun saveWidgetAppLauncher9() {
        selectedApp?.let { app ->
            launcher9.saveAppPref(this, appWidgetId, app)
            if (useEmoji) {
                launcher9.saveEmojiPref(this, appWidgetId, selectedEmoji)
            } else {
                launcher9.saveCustomIconPref(this, appWidgetId, selectedCustomIcon)
            }
        }
    }

    // Adapter for app dropdown with icons
    inner class AppDropdownAdapter(
        context: Context,
        private val layoutResource: Int,
        private val apps: List<AppInfo>
    ) : ArrayAdapter<AppInfo>(context, layoutResource, apps), Filterable {

        /**
         * Uses the adapter's context, which is this activity, to inflate rows from layoutResource.
         */
        private val inflater = LayoutInflater.from(context)
        /**
         * Starts as a copy of every app and is replaced by each published filter result. getCount
         * and getItem read from it, not from the list given to ArrayAdapter.
         */
        private var filteredApps: List<AppInfo> = apps.toMutableList()

        /**
         * Reports the filtered count, so the dropdown shows only the matches.
         */
        override fun getCount(): Int = filteredApps.size

        /**
         * getOrNull returns null instead of throwing when position falls outside the filtered
         * list, and bindAppToView accepts that null.
         */
        override fun getItem(position: Int): AppInfo? = filteredApps.getOrNull(position)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses convertView when one is passed, so a recycled row gets its icon and name
            // overwritten.
            val view = convertView ?: inflater.inflate(layoutResource, parent, false)
            val app = getItem(position)
            return bindAppToView(app, view)
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Dropdown rows are always inflated fresh and ignore convertView.
            val view = inflater.inflate(layoutResource, parent, false)
            val app = getItem(position)
            return bindAppToView(app, view)
        }

        private fun bindAppToView(app: AppInfo?, view: View): View {
            // With no item, the view is returned as inflated, or as last bound when it was
            // recycled.
            app ?: return view
            view.findViewById<ImageView>(R.id.app_icon).apply {
                setImageDrawable(app.icon)
            }
            view.findViewById<TextView>(R.id.app_name).apply {
                text = app.appName
            }
            return view
        }

        override fun getFilter(): Filter {
            return object : Filter() {
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    // A null constraint, as sent by the tap and focus listeners, becomes the empty
                    // query and lists every app. Matching is case-insensitive, so "cam" matches a
                    // label such as "Camera".
                    val query = constraint?.toString()?.lowercase(Locale.ROOT) ?: ""
                    val filtered = if (query.isEmpty()) {
                        // Show all apps if query is empty
                        apps.toMutableList()
                    } else {
                        // Filter apps by name or package
                        apps.filter {
                            // A hit in either the label or the package name is enough.
                            // performFiltering runs on a worker thread and only reads apps.
                            it.appName.lowercase(Locale.ROOT).contains(query) ||
                            it.packageName.lowercase(Locale.ROOT).contains(query)
                        }
                    }
                    return FilterResults().apply {
                        values = filtered
                        count = filtered.size
                    }
                }

                @Suppress("UNCHECKED_CAST")
                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    // publishResults runs on the main thread. A missing or wrongly typed result
                    // becomes an empty list rather than a crash, and notifyDataSetChanged then
                    // redraws the dropdown.
                    filteredApps = (results?.values as? List<AppInfo>) ?: emptyList()
                    notifyDataSetChanged()
                }
            }
        }
    }

    // Adapter for emoji grid
    inner class EmojiAdapter(private val emojis: List<String>) : 
        RecyclerView.Adapter<EmojiAdapter.ViewHolder>() {
        
        /**
         * Read once, when the adapter is built: the index of the restored emoji, or 0 when it is
         * not in the list because indexOf gives -1. In that case the first cell is highlighted
         * while selectedEmoji keeps its restored value.
         */
        private var selectedPosition = emojis.indexOf(selectedEmoji).coerceAtLeast(0)
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.emoji_grid_item, parent, false)
            return ViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.emojiTextView.text = emojis[position]
            
            // Update background for selected position
            holder.itemView.setBackgroundResource(
                if (position == selectedPosition) 
                    R.drawable.selected_item_background 
                else 
                    R.drawable.list_item_selector
            )
        }
        
        /**
         * Every list entry gets a cell, so the grid length equals the list length.
         */
        override fun getItemCount() = emojis.size
        
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val emojiTextView: TextView = view.findViewById(R.id.emoji_text)
            
            init {
                view.setOnClickListener {
                    // adapterPosition is NO_POSITION when the holder is no longer bound to an
                    // item, so such clicks are ignored.
                    val pos = adapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        val previousSelected = selectedPosition
                        selectedPosition = pos
                        // Writes the activity field directly, which is possible because the
                        // adapter is an inner class; save reads this value when useEmoji is true.
                        selectedEmoji = emojis[pos]
                        
                        // Redraw the previous and new selection
                        notifyItemChanged(previousSelected)
                        // Both the old and the new position are rebound so only one cell keeps the
                        // selected background. Tapping the current cell rebinds it twice with no
                        // visible change.
                        notifyItemChanged(selectedPosition)
                    }
                }
            }
        }
    }

    // Adapter for custom icons grid
    inner class CustomIconAdapter(private val icons: List<String>) : 
        RecyclerView.Adapter<CustomIconAdapter.ViewHolder>() {
        
        /**
         * Same rule as the emoji grid. The default drawable name sits near the end of customIcons,
         * so a new widget highlights that cell rather than index 0.
         */
        private var selectedPosition = icons.indexOf(selectedCustomIcon).coerceAtLeast(0)
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.custom_icon_grid_item, parent, false)
            return ViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val iconName = icons[position]
            
            // Get the drawable resource
            val context = holder.itemView.context
            // Resolves the drawable by name at bind time. getIdentifier returns 0 when this
            // package has no drawable of that name, and that is the case the fallback handles.
            val resourceId = context.resources.getIdentifier(
                iconName, "drawable", context.packageName
            )
            
            if (resourceId != 0) {
                holder.iconImageView.setImageResource(resourceId)
            } else {
                // Fallback image
                holder.iconImageView.setImageResource(R.drawable.ic_launcher_foreground)
            }
            
            // Update background for selected position
            holder.itemView.setBackgroundResource(
                if (position == selectedPosition) 
                    R.drawable.selected_item_background 
                else 
                    R.drawable.list_item_selector
            )
        }
        
        /**
         * One cell per drawable name; cells are not filtered.
         */
        override fun getItemCount() = icons.size
        
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val iconImageView: ImageView = view.findViewById(R.id.icon_image)
            
            init {
                view.setOnClickListener {
                    // Positions that are no longer bound give NO_POSITION and are ignored, the
                    // same as in the emoji grid.
                    val pos = adapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        val previousSelected = selectedPosition
                        selectedPosition = pos
                        // This is the value stored when useEmoji is false for every variant except
                        // launcher2, which stores text instead.
                        selectedCustomIcon = icons[pos]
                        
                        // Redraw the previous and new selection
                        notifyItemChanged(previousSelected)
                        notifyItemChanged(selectedPosition)
                    }
                }
            }
        }
    }
}
