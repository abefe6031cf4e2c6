package com.evviro.i.widgets.pack.utils

import android.content.Context

/**
 * Decides when MainScreen shows the rating sheet. The app counts its launches, and the prompt
 * appears once from the third launch on. After it was shown it never comes back, whether the user
 * rated or dismissed it.
 */
class RatingPromptManager(context: Context) {

    companion object {
        private const val PREFS_NAME = "RatingPromptPrefs"
        private const val KEY_LAUNCH_COUNT = "launch_count"
        private const val KEY_PROMPT_SHOWN = "prompt_shown"

        // A first-time user is not asked at once
        private const val LAUNCHES_BEFORE_PROMPT = 3
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Counts one launch. MainScreen calls this each time it enters composition, so a screen
     * rotation also counts as a launch.
     */
    fun initialize() {
        val launches = prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1
        prefs.edit().putInt(KEY_LAUNCH_COUNT, launches).apply()
    }

    fun shouldShowPrompt(): Boolean {
        if (prefs.getBoolean(KEY_PROMPT_SHOWN, false)) return false
        return prefs.getInt(KEY_LAUNCH_COUNT, 0) >= LAUNCHES_BEFORE_PROMPT
    }

    fun markPromptShown() {
        prefs.edit().putBoolean(KEY_PROMPT_SHOWN, true).apply()
    }
}
