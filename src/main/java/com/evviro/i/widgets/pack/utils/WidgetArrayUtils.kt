/*
 * Builds, once per instance, the fixed lists behind the widget browser: the categories in display
 * order and every widget entry. The widgets field is assembled at construction from familyWidgets.
 * Copies of the entries named in NEW_WIDGET_IDS, relabelled with the NEW category, are placed in
 * front of the full list, so those widgets appear both under New and in their home category.
 * getWidgetsByCategory is the only lookup, a plain filter on the category string. Because property
 * initializers run in declaration order, familyWidgets must stay declared above widgets.
 */
package com.evviro.i.widgets.pack.utils

import android.content.Context
import com.evviro.i.widgets.pack.R

/**
 * Catalogue of every widget the app offers, grouped into the categories of the Widgets screen and
 * the search sheet.
 *
 * A widget's id is its provider class relative to com.evviro.i.widgets.pack.widgets, because
 * pinning builds the receiver name as "com.evviro.i.widgets.pack.widgets.$id". Widgets with
 * supportsRatioOptions draw with the per-widget fixed-ratio flag, so they offer the ratio choice
 * and count twice in category counts.
 */
class WidgetArrayUtils(private val context: Context) {

    /**
     * name is the key that Widget.category must equal, character for character, for
     * getWidgetsByCategory to find the category's widgets. imageResId and iconResId are two
     * separate drawables per category; for NEW the icon is ic_new, which the screen shows in place
     * of a count.
     */
    data class Category(val name: String, val imageResId: Int, val iconResId: Int)

    /**
     * category has to equal one Category.name exactly, since lookups compare strings
     * case-sensitively and a typo leaves the widget in no category. size is a grid label, and
     * every entry here uses "2x2" or "4x2". supportsRatioOptions defaults to false, so any entry
     * that omits it offers no ratio choice.
     */
    data class Widget(
        val id: String,
        val category: String,
        val imageResId: Int,
        val name: String,
        val size: String,
        val supportsRatioOptions: Boolean = false
    )

    // "New" comes first. The Widgets screen shows its icon in place of a count, and search leaves
    // it out, since its widgets are also listed in their own category.
    val allCategories: List<Category> = listOf(
        Category(NEW, R.drawable.category_new, R.drawable.ic_new),
        Category("Battery", R.drawable.category_battery, R.drawable.preview_battery),
        Category("Bluetooth", R.drawable.category_bluetooth, R.drawable.preview_bluetooth),
        Category("Calculator", R.drawable.category_calculator, R.drawable.preview_calculator),
        Category("Calendar", R.drawable.category_calendar, R.drawable.preview_calendar),
        Category("Clocks", R.drawable.category_clocks, R.drawable.preview_clocks),
        Category("Compass", R.drawable.category_compass, R.drawable.preview_compass),
        Category("Contacts", R.drawable.category_contacts, R.drawable.preview_contacts),
        Category("Device", R.drawable.category_device, R.drawable.preview_device),
        Category("Folders", R.drawable.category_folders, R.drawable.preview_folders),
        Category("Games", R.drawable.category_games, R.drawable.preview_games),
        Category("Google", R.drawable.category_google, R.drawable.preview_google),
        Category("Health", R.drawable.category_health, R.drawable.preview_health),
        Category("Launchers", R.drawable.category_launchers, R.drawable.preview_launchers),
        Category("Music", R.drawable.category_music, R.drawable.preview_music),
        Category("Notes", R.drawable.category_notes, R.drawable.preview_notes),
        Category("Personalise", R.drawable.category_personalise, R.drawable.preview_personalise),
        Category("Photos", R.drawable.category_photos, R.drawable.preview_photos),
        Category("Productivity", R.drawable.category_productivity, R.drawable.preview_productivity),
        Category("Quotes", R.drawable.category_quotes, R.drawable.preview_quotes),
        Category("Settings", R.drawable.category_settings, R.drawable.preview_settings),
        Category("Weather", R.drawable.category_weather, R.drawable.preview_weather)
    )

    /**
     * Ordered by category in the same order as allCategories, and within a category in the order
     * the screen lists them. The category field is set on its own and is not taken from the id's
     * package: "analog.", "digital." and "hybrid." entries all sit in Clocks, and "camera." and
     * "photoframe." both sit in Photos. Renaming a provider class means changing its id, for
     * example "settings.Wifi2" pins "com.evviro.i.widgets.pack.widgets.settings.Wifi2". Under the
     * counting rule above, Battery's 15 entries, 14 with the ratio flag, count as 29.
     */
    private val familyWidgets: List<Widget> = listOf(
        // Battery
        Widget("battery.Battery1", "Battery", R.drawable.preview_battery, "Battery 1", "2x2", true),
        Widget("battery.Battery2", "Battery", R.drawable.preview_battery, "Battery 2", "2x2", true),
        Widget("battery.Battery3", "Battery", R.drawable.preview_battery, "Battery 3", "2x2", true),
        Widget("battery.Battery4", "Battery", R.drawable.preview_battery, "Battery 4", "2x2", true),
        Widget("battery.Battery5", "Battery", R.drawable.preview_battery, "Battery 5", "2x2", true),
        Widget("battery.Battery6", "Battery", R.drawable.preview_battery, "Battery 6", "2x2", true),
        Widget("battery.Battery7", "Battery", R.drawable.preview_battery, "Battery 7", "2x2", true),
        Widget("battery.Battery8", "Battery", R.drawable.preview_battery, "Battery 8", "2x2", true),
        Widget("battery.Battery9", "Battery", R.drawable.preview_battery, "Battery 9", "2x2", true),
        Widget("battery.Battery10", "Battery", R.drawable.preview_battery, "Battery 10", "2x2", true),
        Widget("battery.Battery11", "Battery", R.drawable.preview_battery, "Battery 11", "2x2", true),
        Widget("battery.Battery12", "Battery", R.drawable.preview_battery, "Battery 12", "2x2", true),
        Widget("battery.Battery13", "Battery", R.drawable.preview_battery, "Battery 13", "2x2", true),
        Widget("battery.Battery14", "Battery", R.drawable.preview_battery, "Battery 14", "2x2", true),
        Widget("battery.Battery15", "Battery", R.drawable.preview_battery, "Battery 15", "2x2", false),
        // Bluetooth
        Widget("bluetooth.Buds1", "Bluetooth", R.drawable.preview_bluetooth, "Buds 1", "2x2", true),
        Widget("bluetooth.Buds2", "Bluetooth", R.drawable.preview_bluetooth, "Buds 2", "2x2", true),
        Widget("bluetooth.Buds3", "Bluetooth", R.drawable.preview_bluetooth, "Buds 3", "2x2", false),
        Widget("bluetooth.Buds4", "Bluetooth", R.drawable.preview_bluetooth, "Buds 4", "2x2", false),
        Widget("bluetooth.Buds5", "Bluetooth", R.drawable.preview_bluetooth, "Buds 5", "2x2", false),
        Widget("bluetooth.Buds6", "Bluetooth", R.drawable.preview_bluetooth, "Buds 6", "2x2", true),
        Widget("bluetooth.Buds7", "Bluetooth", R.drawable.preview_bluetooth, "Buds 7", "2x2", true),
        Widget("bluetooth.Buds8", "Bluetooth", R.drawable.preview_bluetooth, "Buds 8", "2x2", true),
        // Calculator
        Widget("calculator.Calc", "Calculator", R.drawable.preview_calculator, "Calculator 1", "4x2", false),
        Widget("calculator.Calc2", "Calculator", R.drawable.preview_calculator, "Calculator 2", "4x2", true),
        // Calendar
        Widget("calendar.Calendar1", "Calendar", R.drawable.preview_calendar, "Calendar 1", "2x2", true),
        Widget("calendar.Calendar2", "Calendar", R.drawable.preview_calendar, "Calendar 2", "4x2", true),
        Widget("calendar.Calendar3", "Calendar", R.drawable.preview_calendar, "Calendar 3", "4x2", true),
        Widget("calendar.Calendar4", "Calendar", R.drawable.preview_calendar, "Calendar 4", "2x2", true),
        Widget("calendar.Calendar5", "Calendar", R.drawable.preview_calendar, "Calendar 5", "2x2", false),
        Widget("calendar.Calendar6", "Calendar", R.drawable.preview_calendar, "Calendar 6", "2x2", true),
        Widget("calendar.Calendar7", "Calendar", R.drawable.preview_calendar, "Calendar 7", "2x2", true),
        Widget("calendar.Calendar8", "Calendar", R.drawable.preview_calendar, "Calendar 8", "2x2", true),
        Widget("calendar.Calendar9", "Calendar", R.drawable.preview_calendar, "Calendar 9", "4x2", true),
        Widget("calendar.Calendar10", "Calendar", R.drawable.preview_calendar, "Calendar 10", "4x2", true),
        Widget("calendar.Calendar11", "Calendar", R.drawable.preview_calendar, "Calendar 11", "4x2", true),
        Widget("calendar.Calendar12", "Calendar", R.drawable.preview_calendar, "Calendar 12", "4x2", true),
        // Clocks
        Widget("analog.analog1", "Clocks", R.drawable.preview_clocks, "Analog 1", "2x2", true),
        Widget("analog.analog2", "Clocks", R.drawable.preview_clocks, "Analog 2", "2x2", true),
        Widget("analog.analog3", "Clocks", R.drawable.preview_clocks, "Analog 3", "2x2", true),
        Widget("analog.analog4", "Clocks", R.drawable.preview_clocks, "Analog 4", "2x2", true),
        Widget("analog.analog5", "Clocks", R.drawable.preview_clocks, "Analog 5", "2x2", true),
        Widget("analog.analog6", "Clocks", R.drawable.preview_clocks, "Analog 6", "2x2", true),
        Widget("analog.analog7", "Clocks", R.drawable.preview_clocks, "Analog 7", "2x2", true),
        Widget("analog.analog8", "Clocks", R.drawable.preview_clocks, "Analog 8", "2x2", true),
        Widget("analog.analog9", "Clocks", R.drawable.preview_clocks, "Analog 9", "2x2", true),
        Widget("analog.analog10", "Clocks", R.drawable.preview_clocks, "Analog 10", "2x2", true),
        Widget("digital.digital33", "Clocks", R.drawable.preview_clocks, "Digital 33", "2x2", false),
        Widget("digital.digital34", "Clocks", R.drawable.preview_clocks, "Digital 34", "4x2", true),
        Widget("digital.digital35", "Clocks", R.drawable.preview_clocks, "Digital 35", "4x2", true),
        Widget("hybrid.Clock1", "Clocks", R.drawable.preview_clocks, "Hybrid Clock 1", "2x2", false),
        Widget("hybrid.Clock2", "Clocks", R.drawable.preview_clocks, "Hybrid Clock 2", "2x2", false),
        Widget("hybrid.Clock3", "Clocks", R.drawable.preview_clocks, "Hybrid Clock 3", "2x2", false),
        Widget("hybrid.Clock4", "Clocks", R.drawable.preview_clocks, "Hybrid Clock 4", "2x2", false),
        Widget("hybrid.Clock5", "Clocks", R.drawable.preview_clocks, "Hybrid Clock 5", "2x2", false),
        Widget("hybrid.Clock6", "Clocks", R.drawable.preview_clocks, "Hybrid Clock 6", "2x2", false),
        Widget("hybrid.Clock7", "Clocks", R.drawable.preview_clocks, "Hybrid Clock 7", "2x2", false),
        // Compass
        Widget("compass.Compass1", "Compass", R.drawable.preview_compass, "Compass 1", "2x2", true),
        Widget("compass.Compass2", "Compass", R.drawable.preview_compass, "Compass 2", "2x2", true),
        Widget("compass.Compass3", "Compass", R.drawable.preview_compass, "Compass 3", "2x2", true),
        // Contacts
        Widget("contacts.Contact1", "Contacts", R.drawable.preview_contacts, "Contact 1", "2x2", true),
        Widget("contacts.Contact2", "Contacts", R.drawable.preview_contacts, "Contact 2", "2x2", true),
        Widget("contacts.Contact3", "Contacts", R.drawable.preview_contacts, "Contact 3", "2x2", true),
        Widget("contacts.Contact4", "Contacts", R.drawable.preview_contacts, "Contact 4", "4x2", true),
        Widget("contacts.Contact5", "Contacts", R.drawable.preview_contacts, "Contact 5", "2x2", true),
        Widget("contacts.Contact6", "Contacts", R.drawable.preview_contacts, "Contact 6", "2x2", true),
        Widget("contacts.Contact7", "Contacts", R.drawable.preview_contacts, "Contact 7", "2x2", true),
        Widget("contacts.Contact8", "Contacts", R.drawable.preview_contacts, "Contact 8", "2x2", true),
        Widget("contacts.Contact9", "Contacts", R.drawable.preview_contacts, "Contact 9", "2x2", true),
        Widget("contacts.Contact10", "Contacts", R.drawable.preview_contacts, "Contact 10", "2x2", true),
        Widget("contacts.Contact11", "Contacts", R.drawable.preview_contacts, "Contact 11", "4x2", true),
        Widget("contacts.Contact12", "Contacts", R.drawable.preview_contacts, "Contact 12", "4x2", true),
        Widget("contacts.ContactTelegram", "Contacts", R.drawable.preview_contacts, "Telegram", "4x2", true),
        Widget("contacts.ContactWhatsapp", "Contacts", R.drawable.preview_contacts, "WhatsApp", "4x2", true),
        // Device
        Widget("device.DeviceIP", "Device", R.drawable.preview_device, "IP Address", "4x2", true),
        Widget("device.DeviceLastBoot", "Device", R.drawable.preview_device, "Last Boot", "4x2", true),
        Widget("device.DeviceName", "Device", R.drawable.preview_device, "Device Name", "4x2", true),
        Widget("device.DeviceRAM", "Device", R.drawable.preview_device, "RAM", "4x2", true),
        Widget("device.DeviceStorage", "Device", R.drawable.preview_device, "Storage", "4x2", true),
        Widget("device.DeviceStorageRemain", "Device", R.drawable.preview_device, "Storage Left", "4x2", true),
        // Folders
        Widget("folder.AppFolder1", "Folders", R.drawable.preview_folders, "App Folder 1", "2x2", true),
        Widget("folder.AppFolder2", "Folders", R.drawable.preview_folders, "App Folder 2", "4x2", true),
        Widget("folder.AppFolder3", "Folders", R.drawable.preview_folders, "App Folder 3", "2x2", true),
        Widget("folder.AppFolder4", "Folders", R.drawable.preview_folders, "App Folder 4", "2x2", true),
        Widget("folder.AppFolder5", "Folders", R.drawable.preview_folders, "App Folder 5", "2x2", true),
        Widget("folder.AppFolder6", "Folders", R.drawable.preview_folders, "App Folder 6", "2x2", true),
        // Games
        Widget("games.Dice", "Games", R.drawable.preview_games, "Dice", "2x2", true),
        Widget("games.Dino", "Games", R.drawable.preview_games, "Dino", "2x2", true),
        Widget("games.SlidingPuzzle", "Games", R.drawable.preview_games, "Sliding Puzzle", "2x2", true),
        Widget("games.TicTac", "Games", R.drawable.preview_games, "Tic Tac Toe", "2x2", true),
        // Google
        Widget("google.OneGoogle2", "Google", R.drawable.preview_google, "Google Apps", "4x2", true),
        Widget("google.OneGoogle3", "Google", R.drawable.preview_google, "Google Search", "4x2", true),
        Widget("google.OneGoogle4", "Google", R.drawable.preview_google, "Google Ask", "4x2", true),
        Widget("google.OneGoogle12", "Google", R.drawable.preview_google, "Google Assistant", "2x2", true),
        Widget("google.OneGoogleSheet", "Google", R.drawable.preview_google, "Google Sheets", "4x2", true),
        // Health
        Widget("health.Pedometer1", "Health", R.drawable.preview_health, "Pedometer 1", "2x2", true),
        Widget("health.Pedometer2", "Health", R.drawable.preview_health, "Pedometer 2", "4x2", true),
        Widget("health.Pedometer3", "Health", R.drawable.preview_health, "Pedometer 3", "2x2", true),
        Widget("health.Pedometer4", "Health", R.drawable.preview_health, "Pedometer 4", "2x2", true),
        Widget("health.Water1", "Health", R.drawable.preview_health, "Water 1", "2x2", true),
        // Launchers
        Widget("applauncher.launcher1", "Launchers", R.drawable.preview_launchers, "Launcher 1", "2x2", false),
        Widget("applauncher.launcher2", "Launchers", R.drawable.preview_launchers, "Launcher 2", "2x2", true),
        Widget("applauncher.launcher3", "Launchers", R.drawable.preview_launchers, "Launcher 3", "2x2", false),
        Widget("applauncher.launcher4", "Launchers", R.drawable.preview_launchers, "Launcher 4", "2x2", false),
        Widget("applauncher.launcher5", "Launchers", R.drawable.preview_launchers, "Launcher 5", "2x2", false),
        Widget("applauncher.launcher6", "Launchers", R.drawable.preview_launchers, "Launcher 6", "2x2", false),
        Widget("applauncher.launcher7", "Launchers", R.drawable.preview_launchers, "Launcher 7", "2x2", false),
        Widget("applauncher.launcher8", "Launchers", R.drawable.preview_launchers, "Launcher 8", "2x2", false),
        Widget("applauncher.launcher9", "Launchers", R.drawable.preview_launchers, "Launcher 9", "2x2", false),
        // Music
        Widget("music.Music1", "Music", R.drawable.preview_music, "Music 1", "2x2", true),
        Widget("music.Music2", "Music", R.drawable.preview_music, "Music 2", "4x2", true),
        Widget("music.Music3", "Music", R.drawable.preview_music, "Music 3", "4x2", true),
        Widget("music.Music4", "Music", R.drawable.preview_music, "Music 4", "2x2", true),
        Widget("music.Music5", "Music", R.drawable.preview_music, "Music 5", "2x2", true),
        Widget("music.Music6", "Music", R.drawable.preview_music, "Music 6", "4x2", true),
        Widget("music.Music7", "Music", R.drawable.preview_music, "Music 7", "4x2", true),
        Widget("music.Music8", "Music", R.drawable.preview_music, "Music 8", "2x2", true),
        // Notes
        Widget("notes.Notes1", "Notes", R.drawable.preview_notes, "Notes 1", "4x2", true),
        Widget("notes.Notes2", "Notes", R.drawable.preview_notes, "Notes 2", "2x2", true),
        Widget("notes.Notes3", "Notes", R.drawable.preview_notes, "Notes 3", "4x2", true),
        Widget("notes.Notes4", "Notes", R.drawable.preview_notes, "Notes 4", "2x2", true),
        Widget("notes.Reminders1", "Notes", R.drawable.preview_notes, "Reminders 1", "2x2", true),
        Widget("notes.Reminders2", "Notes", R.drawable.preview_notes, "Reminders 2", "2x2", true),
        // Personalise
        Widget("personalise.AgeCounter", "Personalise", R.drawable.preview_personalise, "Age Counter", "2x2", true),
        Widget("personalise.WidgetPhotoFrame1", "Personalise", R.drawable.preview_personalise, "Photo Frame 1", "2x2", true),
        Widget("personalise.WidgetPhotoFrame2", "Personalise", R.drawable.preview_personalise, "Photo Frame 2", "2x2", true),
        Widget("personalise.WidgetText1", "Personalise", R.drawable.preview_personalise, "Text 1", "4x2", true),
        Widget("personalise.WidgetText2", "Personalise", R.drawable.preview_personalise, "Text 2", "2x2", true),
        // Photos
        Widget("camera.Camera1", "Photos", R.drawable.preview_photos, "Camera 1", "2x2", true),
        Widget("camera.Camera2", "Photos", R.drawable.preview_photos, "Camera 2", "2x2", true),
        Widget("camera.Camera3", "Photos", R.drawable.preview_photos, "Camera 3", "2x2", true),
        Widget("camera.Camera4", "Photos", R.drawable.preview_photos, "Camera 4", "2x2", true),
        Widget("camera.Camera5", "Photos", R.drawable.preview_photos, "Camera 5", "2x2", true),
        Widget("photoframe.PhotoWidget", "Photos", R.drawable.preview_photos, "Photo 1", "2x2", true),
        Widget("photoframe.PhotoWidget2", "Photos", R.drawable.preview_photos, "Photo 2", "2x2", true),
        Widget("photoframe.PhotoWidget3", "Photos", R.drawable.preview_photos, "Photo 3", "2x2", true),
        // Productivity
        Widget("productivity.Bookmark1", "Productivity", R.drawable.preview_productivity, "Bookmark 1", "4x2", true),
        Widget("productivity.Bookmark2", "Productivity", R.drawable.preview_productivity, "Bookmark 2", "2x2", true),
        Widget("productivity.Clipboard", "Productivity", R.drawable.preview_productivity, "Clipboard", "4x2", true),
        Widget("productivity.Pomodoro", "Productivity", R.drawable.preview_productivity, "Pomodoro", "2x2", true),
        Widget("productivity.Screentime1", "Productivity", R.drawable.preview_productivity, "Screen Time 1", "2x2", true),
        Widget("productivity.Screentime2", "Productivity", R.drawable.preview_productivity, "Screen Time 2", "4x2", true),
        Widget("productivity.Screentime3", "Productivity", R.drawable.preview_productivity, "Screen Time 3", "2x2", true),
        // Quotes
        Widget("quotes.Quotes1", "Quotes", R.drawable.preview_quotes, "Quotes 1", "2x2", true),
        Widget("quotes.Quotes2", "Quotes", R.drawable.preview_quotes, "Quotes 2", "2x2", false),
        Widget("quotes.Quotes3", "Quotes", R.drawable.preview_quotes, "Quotes 3", "4x2", true),
        Widget("quotes.Quotes5", "Quotes", R.drawable.preview_quotes, "Quotes 5", "2x2", true),
        Widget("quotes.Quotes6", "Quotes", R.drawable.preview_quotes, "Quotes 6", "2x2", true),
        // Settings
        Widget("settings.Airplane1", "Settings", R.drawable.preview_settings, "Airplane 1", "2x2", true),
        Widget("settings.Airplane2", "Settings", R.drawable.preview_settings, "Airplane 2", "2x2", true),
        Widget("settings.Airplane3", "Settings", R.drawable.preview_settings, "Airplane 3", "2x2", true),
        Widget("settings.Airplane4", "Settings", R.drawable.preview_settings, "Airplane 4", "4x2", true),
        Widget("settings.Alarm1", "Settings", R.drawable.preview_settings, "Alarm 1", "2x2", true),
        Widget("settings.Alarm2", "Settings", R.drawable.preview_settings, "Alarm 2", "2x2", true),
        Widget("settings.Alarm3", "Settings", R.drawable.preview_settings, "Alarm 3", "2x2", true),
        Widget("settings.Alarm4", "Settings", R.drawable.preview_settings, "Alarm 4", "4x2", true),
        Widget("settings.AlertSlider1", "Settings", R.drawable.preview_settings, "Alert Slider 1", "4x2", true),
        Widget("settings.AlertSlider2", "Settings", R.drawable.preview_settings, "Alert Slider 2", "4x2", true),
        Widget("settings.AlertSlider3", "Settings", R.drawable.preview_settings, "Alert Slider 3", "2x2", true),
        Widget("settings.Autorotate1", "Settings", R.drawable.preview_settings, "Auto Rotate 1", "2x2", true),
        Widget("settings.Autorotate2", "Settings", R.drawable.preview_settings, "Auto Rotate 2", "2x2", true),
        Widget("settings.Autorotate3", "Settings", R.drawable.preview_settings, "Auto Rotate 3", "2x2", true),
        Widget("settings.Autorotate4", "Settings", R.drawable.preview_settings, "Auto Rotate 4", "4x2", true),
        Widget("settings.Bluetooth1", "Settings", R.drawable.preview_settings, "Bluetooth 1", "2x2", true),
        Widget("settings.Bluetooth2", "Settings", R.drawable.preview_settings, "Bluetooth 2", "2x2", true),
        Widget("settings.Bluetooth3", "Settings", R.drawable.preview_settings, "Bluetooth 3", "2x2", true),
        Widget("settings.Bluetooth4", "Settings", R.drawable.preview_settings, "Bluetooth 4", "4x2", true),
        Widget("settings.DarkMode1", "Settings", R.drawable.preview_settings, "Dark Mode 1", "2x2", true),
        Widget("settings.DarkMode2", "Settings", R.drawable.preview_settings, "Dark Mode 2", "2x2", true),
        Widget("settings.DarkMode3", "Settings", R.drawable.preview_settings, "Dark Mode 3", "2x2", true),
        Widget("settings.DarkMode4", "Settings", R.drawable.preview_settings, "Dark Mode 4", "4x2", true),
        Widget("settings.Data1", "Settings", R.drawable.preview_settings, "Mobile Data 1", "2x2", true),
        Widget("settings.Data2", "Settings", R.drawable.preview_settings, "Mobile Data 2", "2x2", true),
        Widget("settings.Data3", "Settings", R.drawable.preview_settings, "Mobile Data 3", "2x2", true),
        Widget("settings.Data4", "Settings", R.drawable.preview_settings, "Mobile Data 4", "4x2", true),
        Widget("settings.DND1", "Settings", R.drawable.preview_settings, "Do Not Disturb 1", "2x2", true),
        Widget("settings.DND2", "Settings", R.drawable.preview_settings, "Do Not Disturb 2", "2x2", true),
        Widget("settings.DND3", "Settings", R.drawable.preview_settings, "Do Not Disturb 3", "2x2", true),
        Widget("settings.DND4", "Settings", R.drawable.preview_settings, "Do Not Disturb 4", "4x2", true),
        Widget("settings.Hotspot1", "Settings", R.drawable.preview_settings, "Hotspot 1", "2x2", true),
        Widget("settings.Hotspot2", "Settings", R.drawable.preview_settings, "Hotspot 2", "2x2", true),
        Widget("settings.Hotspot3", "Settings", R.drawable.preview_settings, "Hotspot 3", "2x2", true),
        Widget("settings.Hotspot4", "Settings", R.drawable.preview_settings, "Hotspot 4", "4x2", true),
        Widget("settings.Light1", "Settings", R.drawable.preview_settings, "Flashlight 1", "2x2", true),
        Widget("settings.Light2", "Settings", R.drawable.preview_settings, "Flashlight 2", "2x2", true),
        Widget("settings.Light4", "Settings", R.drawable.preview_settings, "Flashlight 4", "4x2", true),
        Widget("settings.Location1", "Settings", R.drawable.preview_settings, "Location 1", "2x2", true),
        Widget("settings.Location2", "Settings", R.drawable.preview_settings, "Location 2", "2x2", true),
        Widget("settings.Location3", "Settings", R.drawable.preview_settings, "Location 3", "2x2", true),
        Widget("settings.Location4", "Settings", R.drawable.preview_settings, "Location 4", "4x2", true),
        Widget("settings.Sound1", "Settings", R.drawable.preview_settings, "Sound Mode 1", "2x2", true),
        Widget("settings.Sound2", "Settings", R.drawable.preview_settings, "Sound Mode 2", "2x2", true),
        Widget("settings.Sound3", "Settings", R.drawable.preview_settings, "Sound Mode 3", "2x2", true),
        Widget("settings.Sound4", "Settings", R.drawable.preview_settings, "Sound Mode 4", "4x2", true),
        Widget("settings.Torch", "Settings", R.drawable.preview_settings, "Torch", "2x2", false),
        Widget("settings.Vibrate1", "Settings", R.drawable.preview_settings, "Vibrate 1", "2x2", true),
        Widget("settings.Vibrate2", "Settings", R.drawable.preview_settings, "Vibrate 2", "2x2", true),
        Widget("settings.Vibrate3", "Settings", R.drawable.preview_settings, "Vibrate 3", "2x2", true),
        Widget("settings.Vibrate4", "Settings", R.drawable.preview_settings, "Vibrate 4", "4x2", true),
        Widget("settings.Wifi1", "Settings", R.drawable.preview_settings, "Wi-Fi 1", "2x2", true),
        Widget("settings.Wifi2", "Settings", R.drawable.preview_settings, "Wi-Fi 2", "2x2", true),
        Widget("settings.Wifi3", "Settings", R.drawable.preview_settings, "Wi-Fi 3", "2x2", true),
        Widget("settings.Wifi4", "Settings", R.drawable.preview_settings, "Wi-Fi 4", "4x2", true),
        // Weather
        Widget("weather.Sunrise", "Weather", R.drawable.preview_weather, "Sunrise", "4x2", true),
        Widget("weather.Sunset", "Weather", R.drawable.preview_weather, "Sunset", "4x2", true),
        Widget("weather.SunSetRise", "Weather", R.drawable.preview_weather, "Sunrise & Sunset 1", "2x2", true),
        Widget("weather.SunSetRise2", "Weather", R.drawable.preview_weather, "Sunrise & Sunset 2", "2x2", true),
        Widget("weather.Weather1", "Weather", R.drawable.preview_weather, "Weather 1", "2x2", true),
        Widget("weather.Weather3", "Weather", R.drawable.preview_weather, "Weather 3", "2x2", false),
        Widget("weather.Weather5", "Weather", R.drawable.preview_weather, "Weather 5", "2x2", true),
        Widget("weather.Weather6", "Weather", R.drawable.preview_weather, "Weather 6", "2x2", false),
        Widget("weather.WeatherAirQ", "Weather", R.drawable.preview_weather, "Air Quality 1", "4x2", true),
        Widget("weather.WeatherAirQ2", "Weather", R.drawable.preview_weather, "Air Quality 2", "2x2", true),
        Widget("weather.WeatherBar1", "Weather", R.drawable.preview_weather, "Weather Bar", "2x2", false),
        Widget("weather.WeatherForecast1", "Weather", R.drawable.preview_weather, "Forecast 1", "2x2", true),
        Widget("weather.WeatherForecast2", "Weather", R.drawable.preview_weather, "Forecast 2", "2x2", true),
        Widget("weather.WeatherForecast3", "Weather", R.drawable.preview_weather, "Forecast 3", "2x2", true),
        Widget("weather.WeatherForecast4", "Weather", R.drawable.preview_weather, "Forecast 4", "2x2", true),
        Widget("weather.WeatherForecast5", "Weather", R.drawable.preview_weather, "Forecast 5", "2x2", true),
        Widget("weather.WeatherUV1", "Weather", R.drawable.preview_weather, "UV Index 1", "4x2", true),
        Widget("weather.WeatherUV2", "Weather", R.drawable.preview_weather, "UV Index 2", "2x2", true),
        Widget("weather.Wind1", "Weather", R.drawable.preview_weather, "Wind 1", "2x2", true),
        Widget("weather.Wind2", "Weather", R.drawable.preview_weather, "Wind 2", "2x2", true)
    )

    /**
     * Filtering keeps familyWidgets order, not the set's order, so New lists Airplane2, Alarm2,
     * Autorotate2, Bluetooth2, DarkMode2, Data2, DND2, Hotspot2, Light2, Location2, Sound2, Wifi2.
     * copy changes only the category, so each New entry keeps its id and pins the same receiver as
     * the original. Any id in NEW_WIDGET_IDS that matches no entry is dropped without notice; all
     * 12 here match. The result holds the 12 copies followed by every original.
     */
    private val widgets: List<Widget> =
        familyWidgets.filter { it.id in NEW_WIDGET_IDS }.map { it.copy(category = NEW) } + familyWidgets

    /**
     * Filters with exact string equality and returns a new list on each call. An unknown or
     * differently cased name returns an empty list. "New" returns the 12 relabelled copies.
     * "Settings" returns its 55 originals; the copies are not included because their category is
     * now "New".
     */
    fun getWidgetsByCategory(categoryName: String): List<Widget> =
        widgets.filter { it.category == categoryName }

    /**
     * Both constants are read while the instance's properties initialize. A companion object is
     * initialized before any instance exists, so both values are ready by then.
     */
    companion object {
        /**
         * A single constant names the New category in allCategories and in the relabelled copies,
         * so changing it renames both at once and keeps them matching.
         */
        private const val NEW = "New"

        // The tiles that BootReceiver calls new ("Wifi4 is original, Wifi2 is new", and so on).
        private val NEW_WIDGET_IDS = setOf(
            "settings.Wifi2",
            "settings.Data2",
            "settings.Airplane2",
            "settings.Bluetooth2",
            "settings.Autorotate2",
            "settings.Sound2",
            "settings.Location2",
            "settings.Alarm2",
            "settings.Hotspot2",
            "settings.Light2",
            "settings.DND2",
            "settings.DarkMode2"
        )
    }
}
