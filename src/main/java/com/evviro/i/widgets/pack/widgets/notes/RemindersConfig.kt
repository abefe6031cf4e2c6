package com.evviro.i.widgets.pack.widgets.notes

/**
 * Reminders1 opens its editor under this name. GenericConfig already edits Reminders1's list
 * (ConfigType.REMINDERS, chosen from the widget's provider class), so the name stands for it.
 */
typealias RemindersConfig = GenericConfig
