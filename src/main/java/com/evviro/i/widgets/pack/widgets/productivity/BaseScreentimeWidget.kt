package com.evviro.i.widgets.pack.widgets.productivity

import android.app.PendingIntent
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Base class for screen time widgets.
 * Contains all shared functionality: usage stats, categories, caching, permissions
 */
abstract class BaseScreentimeWidget : AppWidgetProvider() {
    
    // Foreground usage of a single app
    data class AppUsageData(
        val packageName: String,
        val totalTimeInForeground: Long,
        val lastTimeUsed: Long
    )
    
    // Caches are keyed by widget class name so each widget class keeps its own data
    // Static so cache is shared across ALL widget instances of the same class
    companion object {
        /**
         * The value pairs a result with the time it was computed. Age is only checked inside
         * getUsageStats; the useCache path in updateScreentimeWidget takes an entry whatever its
         * age.
         */
        private val cachedStatsMap = mutableMapOf<String, Pair<List<AppUsageData>, Long>>()
        /**
         * Written whenever categories are computed outside the useCache path. It is read only on
         * that path.
         */
        private val cachedCategoryTimesMap = mutableMapOf<String, Pair<Map<String, Long>, Long>>()
        private val lastUpdateTimeMap = mutableMapOf<String, Long>()
        
        // Cache TTL for usage stats
        private const val CACHE_TTL_MS = 30 * 60 * 1000L // 30 minutes
        
        // Minimum time between updates to prevent excessive refreshes
        private const val MIN_UPDATE_INTERVAL_MS = 15 * 60 * 1000L // 15 minutes
        
        // Action for permission check (shared Intent action)
        private const val ACTION_CHECK_PERMISSION = "com.evviro.i.widgets.pack.widgets.productivity.ACTION_CHECK_PERMISSION"
    }
    
    // Default aspect ratio (can be overridden by subclasses)
    open fun getAspectRatio(): WidgetRatioUtils.AspectRatio = WidgetRatioUtils.AspectRatio.SQUARE
    
    // Abstract methods for widget-specific configuration
    abstract fun getLayoutId(): Int
    abstract fun getTitleFontPath(): String
    abstract fun getTitleFontSize(): Int
    abstract fun getScreentimeFontPath(): String
    abstract fun getScreentimeFontSize(): Int
    abstract fun getProgressBarWidth(): Int
    abstract fun getProgressBarHeight(): Int
    /**
     * Its simpleName keys all three caches and the log tag, and it names the component whose
     * widget IDs are refreshed. Subclasses with the same simple name would share cached data.
     */
    abstract fun getWidgetClass(): Class<out AppWidgetProvider>
    abstract fun getRefreshAction(): String
    
    // Helper method to check if debug logging is enabled
    // Logs are only shown when the app is debuggable (ApplicationInfo flags)
    private fun isDebugBuild(context: Context): Boolean {
        // Any failure here turns logging off.
        return try {
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false // Default to false if we can't determine
        }
    }
    
    // Log helper that only logs in debug builds
    // Uses widget class name as tag for easy identification
    fun logD(context: Context, message: String) {
        if (isDebugBuild(context)) {
            Log.d(getWidgetClass().simpleName, message)
        }
    }
    
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Apply pending ratio preferences to these widgets
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        val cacheKey = getWidgetClass().simpleName
        val currentTime = System.currentTimeMillis()
        // A missing entry counts as 0, so the first update after start or a tap always passes the
        // debounce.
        val lastUpdateTime = lastUpdateTimeMap[cacheKey] ?: 0L
        val timeSinceLastUpdate = currentTime - lastUpdateTime
        
        // Prevent excessive updates (debounce)
        if (timeSinceLastUpdate < MIN_UPDATE_INTERVAL_MS && appWidgetIds.isNotEmpty()) {
            logD(context, "Skipping update - too soon (${timeSinceLastUpdate / 60000} minutes ago, min interval: ${MIN_UPDATE_INTERVAL_MS / 60000} minutes)")
            // Still update widgets with cached data if available
            val cachedStats = cachedStatsMap[cacheKey]
            // The debounce only short-circuits when cached stats exist. Without them the update
            // falls through to a full load even inside the interval.
            if (cachedStats != null) {
                // useCache=true also takes category times from their cache when present.
                // lastUpdateTimeMap is left alone, so the interval keeps counting from the last
                // full load.
                appWidgetIds.forEach { appWidgetId ->
                    updateScreentimeWidget(context, appWidgetManager, appWidgetId, null, true)
                }
                return
            }
        }
        
        // Load usage stats once for all widget IDs
        val usageStats = getUsageStats(context, cacheKey)
        // This is stamped even when getUsageStats returned cached data. A load at 10:00 and an
        // update at 10:20 pass the 15-minute debounce, but the update still gets the 10:00 list
        // because the 30-minute TTL has not run out.
        lastUpdateTimeMap[cacheKey] = currentTime
        
        // Use the stats to update all widgets
        appWidgetIds.forEach { appWidgetId ->
            updateScreentimeWidget(context, appWidgetManager, appWidgetId, usageStats, false)
        }
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        
        val action = intent.action
        
        // Get cache key (widget class name) for this specific widget
        val cacheKey = getWidgetClass().simpleName
        
        // The refresh action is tested first, so it must differ from ACTION_CHECK_PERMISSION and
        // from the update action.
        if (action == getRefreshAction()) {
            // User tapped the widget to refresh - trigger update and force refresh
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, getWidgetClass()))
            
            // With no placed widgets nothing is cleared.
            if (appWidgetIds.isNotEmpty()) {
                // Clear cache for this widget class to force fresh data
                cachedStatsMap.remove(cacheKey)
                cachedCategoryTimesMap.remove(cacheKey)
                lastUpdateTimeMap.remove(cacheKey)
                
                // Trigger update which will load fresh usage stats (only once)
                onUpdate(context, appWidgetManager, appWidgetIds)
                logD(context, "Widget refreshed via tap (cache cleared)")
            }
        } else if (action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            super.onReceive(context, intent)
        } else if (action == ACTION_CHECK_PERMISSION) {
            // Check if permission was granted
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            if (isUsageStatsPermissionGranted(context)) {
                // Permission granted - update this specific widget
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // With no valid ID every widget is updated through onUpdate, which still applies
                // the debounce.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    // Update only the specific widget that was tapped
                    updateScreentimeWidget(context, appWidgetManager, appWidgetId, null, false)
                } else {
                    // Fallback: update all widgets
                    val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, getWidgetClass()))
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            } else {
                // Permission not granted - open settings
                val settingsIntent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                settingsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // Required to start an activity from a receiver context.
                context.startActivity(settingsIntent)
            }
        }
    }
    
    /**
     * Check if Usage Stats permission is granted
     */
    fun isUsageStatsPermissionGranted(context: Context): Boolean {
        // Permission is inferred from a 24-hour query. A null manager or an empty result both read
        // as not granted, so a device with no recorded usage that day shows the permission prompt.
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
        
        val stats = usageStatsManager?.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1),
            System.currentTimeMillis()
        )
        
        return stats != null && stats.isNotEmpty()
    }
    
    /**
     * Today's per-app usage:
     * queryUsageStats() for apps, then queryEvents() for per-app session timing
     */
    fun getUsageStats(context: Context, cacheKey: String): List<AppUsageData> {
        val currentTime = System.currentTimeMillis()
        
        // Check if we have cached data for THIS widget and it's still valid
        val cachedStats = cachedStatsMap[cacheKey]
        if (cachedStats != null) {
            val (cachedData, cacheTime) = cachedStats
            val cacheAge = currentTime - cacheTime
            // At exactly 30 minutes the data is fetched again.
            if (cacheAge < CACHE_TTL_MS) {
                logD(context, "Using cached usage stats (age: ${cacheAge / 1000}s)")
                return cachedData
            } else {
                logD(context, "Cache expired (age: ${cacheAge / 1000}s, TTL: ${CACHE_TTL_MS / 1000}s), fetching fresh data")
            }
        }
        
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            ?: return emptyList()
        
        // Calculate start of today (midnight)
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val startTime = calendar.timeInMillis
        val endTime = currentTime
        
        // STEP 1: Get app list and basic stats from queryUsageStats()
        // We'll use this for package names AND as fallback if events are unreliable
        val usageStatsList = usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_BEST,
            startTime,
            endTime
        ) ?: emptyList()
        
        // Create a map of package name -> UsageStats for easy lookup
        val statsMap = usageStatsList.associateBy { it.packageName }
        logD(context, "Stats query: ${usageStatsList.size} apps")
        
        // STEP 2: Use UsageEvents for per-app session timing
        // stats.totalTimeInForeground may be inflated compared to actual sessions
        val usageEvents = usageStatsManager.queryEvents(startTime, endTime)
        val appSessions = mutableMapOf<String, Long>()
        var currentPackage: String? = null
        var currentForegroundStartTime = 0L
        
        while (usageEvents.hasNextEvent()) {
            val event = UsageEvents.Event()
            usageEvents.getNextEvent(event)
            
            if (event.timeStamp < startTime || event.timeStamp > endTime) continue
            
            val isForegroundEvent = event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND
            // Background: MOVE_TO_BACKGROUND or ACTIVITY_STOPPED (value 23)
            val activityStoppedType = 23 // UsageEvents.Event.ACTIVITY_STOPPED
            val isBackgroundEvent = event.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND || 
                                    event.eventType == activityStoppedType
            
            // A foreground event closes whatever session is open, even for another package, so at
            // most one app is counted at a time. If A comes forward at 9:00 and B at 9:10, A gets
            // 10 minutes, and A's later background event is ignored because B is then the open
            // package.
            if (isForegroundEvent) {
                // Close previous session if exists
                if (currentPackage != null && currentForegroundStartTime >= startTime) {
                    val sessionDuration = event.timeStamp - currentForegroundStartTime
                    // Zero or negative spans, from equal or out-of-order timestamps, are dropped.
                    if (sessionDuration > 0) {
                        appSessions[currentPackage!!] = (appSessions[currentPackage!!] ?: 0L) + sessionDuration
                    }
                }
                // Start new session
                currentPackage = event.packageName
                currentForegroundStartTime = event.timeStamp
            } else if (isBackgroundEvent && currentPackage == event.packageName) {
                if (currentForegroundStartTime >= startTime) {
                    val sessionDuration = event.timeStamp - currentForegroundStartTime
                    if (sessionDuration > 0) {
                        appSessions[currentPackage!!] = (appSessions[currentPackage!!] ?: 0L) + sessionDuration
                    }
                }
                currentPackage = null
                currentForegroundStartTime = 0L
            }
        }
        
        // Handle still-running session
        if (currentPackage != null && currentForegroundStartTime >= startTime) {
            val sessionDuration = endTime - currentForegroundStartTime
            if (sessionDuration > 0) {
                appSessions[currentPackage!!] = (appSessions[currentPackage!!] ?: 0L) + sessionDuration
            }
        }
        
        // STEP 3: Build final app list
        // Stats time is used unless it looks clearly inflated compared to event-based time
        val appTimeMap = mutableMapOf<String, Long>()
        
        // First, add all stats-based entries (guaranteed to have correct package names)
        for (stats in usageStatsList) {
            val eventBasedTime = appSessions[stats.packageName] ?: 0L
            val statsTime = stats.totalTimeInForeground
            
            // Apps with no stats time are skipped here and can still enter through the events-only
            // loop below.
            if (statsTime <= 0) continue
            
            // Use events only if they cover a meaningful share of the stats time
            // and stats exceed them by at least 40% and 5 minutes
            val useEvents = if (eventBasedTime > 0 && statsTime > 0) {
                val inflation = statsTime - eventBasedTime
                // toInt truncates, so 39.9% becomes 39 and fails the 40% test.
                val inflationPercent = (inflation * 100.0 / statsTime).toInt()
                val minInflationMs = TimeUnit.MINUTES.toMillis(5)
                val minEventTimeMs = TimeUnit.MINUTES.toMillis(10)
                if ((eventBasedTime * 100.0 / statsTime >= 25.0 || eventBasedTime >= minEventTimeMs) &&
                    inflationPercent >= 40 && inflation >= minInflationMs) {
                    logD(context, "${stats.packageName}: Using events over stats ($inflationPercent% inflation)")
                    true
                } else {
                    false
                }
            } else {
                false
            }
            
            appTimeMap[stats.packageName] = if (useEvents) eventBasedTime else statsTime
        }
        
        // Then, add any apps that only appear in events (shouldn't happen much, but possible)
        for ((packageName, eventTime) in appSessions) {
            if (!appTimeMap.containsKey(packageName) && eventTime > 0) {
                // This app only has events, not stats - unusual but possible
                appTimeMap[packageName] = eventTime
            }
        }
        
        // Step 4: Convert to AppUsageData list with proper filtering
        val pm = context.packageManager
        
        // Then filter system apps and safely build the data list
        val result = appTimeMap.mapNotNull { (packageName, timeInForeground) ->
            if (timeInForeground <= 0) return@mapNotNull null
            
            // Any exception drops just that app instead of failing the whole list.
            try {
                // Filter system apps (standard method)
                if (packageName.startsWith("com.android.") || 
                    packageName.startsWith("android.") || 
                    packageName.startsWith("com.google.android.gms") || 
                    packageName.startsWith("com.qualcomm.") || 
                    packageName == "android" ||
                    packageName.contains("system")) {
                    // These are prefix and substring tests, so any package whose name contains
                    // "system" is dropped.
                    return@mapNotNull null
                }
                
                // Final check - only include apps that can be launched
                val launchIntent = pm.getLaunchIntentForPackage(packageName)
                // Packages with no launch intent are dropped before the name checks below.
                if (launchIntent == null) return@mapNotNull null
                
                // Additional filtering for launchers and system UI
                val packageLower = packageName.lowercase()
                if (packageLower.contains("launcher") ||
                    packageLower == "com.android.systemui" ||
                    packageLower.contains("systemui") ||
                    packageLower.contains("keyguard") ||
                    packageLower.contains(".overlay") ||
                    (packageLower.contains("com.android.settings") && packageLower.contains("provider"))) {
                    return@mapNotNull null
                }
                
                val stats = statsMap[packageName]
                
                AppUsageData(
                    packageName = packageName,
                    totalTimeInForeground = timeInForeground,
                    lastTimeUsed = stats?.lastTimeUsed ?: System.currentTimeMillis()
                )
            } catch (e: Exception) {
                null
            }
        }
        
        // Cache the result for this specific widget
        cachedStatsMap[cacheKey] = Pair(result, System.currentTimeMillis())
        logD(context, "Cached usage stats (${result.size} apps)")
        
        return result
    }
    
    /**
     * Calculate category times
     */
    fun calculateCategoryTimes(context: Context, usageStats: List<AppUsageData>): Map<String, Long> {
        val packageManager = context.packageManager
        var socialTime = 0L
        var productivityTime = 0L
        var entertainmentTime = 0L
        var otherTime = 0L
        
        // Each app lands in exactly one bucket, so the four values always sum to the total of the
        // input. News counts as entertainment, and apps with no category fall to other.
        for (app in usageStats) {
            try {
                val appInfo = packageManager.getApplicationInfo(app.packageName, 0)
                val category = appInfo.category
                
                when (category) {
                    ApplicationInfo.CATEGORY_GAME,
                    ApplicationInfo.CATEGORY_AUDIO,
                    ApplicationInfo.CATEGORY_VIDEO -> {
                        entertainmentTime += app.totalTimeInForeground
                    }
                    ApplicationInfo.CATEGORY_SOCIAL -> {
                        socialTime += app.totalTimeInForeground
                    }
                    ApplicationInfo.CATEGORY_NEWS -> {
                        entertainmentTime += app.totalTimeInForeground
                    }
                    ApplicationInfo.CATEGORY_PRODUCTIVITY -> {
                        productivityTime += app.totalTimeInForeground
                    }
                    else -> {
                        otherTime += app.totalTimeInForeground
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                otherTime += app.totalTimeInForeground
            } catch (e: Exception) {
                otherTime += app.totalTimeInForeground
            }
        }
        
        // These keys are read back by name in updateScreentimeWidget.
        return mapOf(
            "social" to socialTime,
            "productivity" to productivityTime,
            "entertainment" to entertainmentTime,
            "other" to otherTime
        )
    }
    
    /**
     * Get color based on screen time usage percentage
     */
    open fun getScreentimeTextColor(context: Context, totalScreenTime: Long, usagePercent: Int): Int {
        // No daily limit: default text color
        if (totalScreenTime == 0L) {
            // Callers pass the daily limit in ms here, so zero means no limit is set.
            return ContextCompat.getColor(context, R.color.widget_text)
        }
        
        return when {
            // With a 2h limit, 1h36m is 80% and 2h or more is 100%.
            usagePercent >= 100 -> ContextCompat.getColor(context, R.color.screentime_other) // Over limit
            usagePercent >= 80 -> ContextCompat.getColor(context, R.color.screentime_entertainment) // 80-100%
            else -> ContextCompat.getColor(context, R.color.widget_text) // Below 80%
        }
    }
    
    /**
     * Format screen time
     */
    fun formatScreenTime(timeMs: Long): String {
        // Seconds are truncated: 3,725,000 ms gives "1h 2m", 59,999 ms gives "0m", and an exact 2h
        // gives "2h 0m".
        val hours = TimeUnit.MILLISECONDS.toHours(timeMs)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(timeMs) % 60
        
        return if (hours > 0) {
            "${hours}h ${minutes}m"
        } else if (minutes > 0) {
            "${minutes}m"
        } else {
            "0m"
        }
    }
    
    /**
     * Update a screentime widget
     */
    fun updateScreentimeWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        usageStats: List<AppUsageData>? = null,
        useCache: Boolean = false
    ) {
        val cacheKey = getWidgetClass().simpleName
        
        try {
            val views = RemoteViews(context.packageName, getLayoutId())

            // Apply per-widget ratio preference
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root, getAspectRatio())
            
            // Check if permission is granted
            if (!isUsageStatsPermissionGranted(context)) {
                // Show "screen time" and "Grant Permission" with an empty progress bar
                val whiteTextColor = ContextCompat.getColor(context, R.color.widget_white)
                val titleFontSize = getTitleFontSize()
                val titleFontPath = getTitleFontPath()
                val titleImage = createTextBitmap(context, "screen time", titleFontSize, whiteTextColor, titleFontPath)
                val screentimeFontSize = getScreentimeFontSize()
                val textColor = ContextCompat.getColor(context, R.color.widget_text)
                val screentimeFontPath = getScreentimeFontPath()
                val permissionText = "Grant Permission"
                val permissionImage = createTextBitmap(context, permissionText, screentimeFontSize, textColor, screentimeFontPath)
                
                // Empty progress bar for permission warning
                val permissionProgressBar = createEmptyProgressBarBitmap(context)
                
                views.setImageViewBitmap(R.id.screentime_title_image, titleImage)
                views.setImageViewBitmap(R.id.screentime_time_image, permissionImage)
                views.setImageViewBitmap(R.id.progress_bar_image, permissionProgressBar)
                
                // Tapping checks the permission: opens Settings if missing, otherwise refreshes the widget
                val refreshIntent = Intent(context, getWidgetClass()).apply {
                    action = ACTION_CHECK_PERMISSION
                    // Extras do not count when PendingIntents are matched. The widget ID as
                    // request code, plus a data URI built from this intent's action and extra,
                    // keep one PendingIntent per widget, so FLAG_UPDATE_CURRENT cannot overwrite
                    // another widget's ID.
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    // Make each Intent unique for each widget
                    data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
                }
                // Android 12 and later require an explicit mutability flag.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    appWidgetId, // Use widget ID as request code for uniqueness
                    refreshIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
                
                appWidgetManager.updateAppWidget(appWidgetId, views)
                // The permission view skips stats and caches entirely.
                return
            }
            
            // Use the provided stats, else this widget class's cached stats (if allowed), else fresh stats
            val finalStats = usageStats ?: if (useCache) {
                // Try to get cached stats for this widget class
                val cachedStats = cachedStatsMap[cacheKey]
                if (cachedStats != null) {
                    logD(context, "Using cached usage stats")
                    cachedStats.first
                } else {
                    // Cache miss - get fresh stats
                    getUsageStats(context, cacheKey)
                }
            } else {
                getUsageStats(context, cacheKey)
            }
            
            // Calculate total screen time
            var totalScreenTime = 0L
            for (app in finalStats) {
                totalScreenTime += app.totalTimeInForeground
            }
            
            logD(context, "Found ${finalStats.size} apps. Total screen time: ${formatScreenTime(totalScreenTime)}")
            
            // Calculate category times (use cache if useCache is true)
            val categoryTimes = if (useCache) {
                // Try to get cached category times for this widget class
                val cachedCategoryData = cachedCategoryTimesMap[cacheKey]
                if (cachedCategoryData != null) {
                    logD(context, "Using cached category times")
                    cachedCategoryData.first
                } else {
                    // Cache miss - calculate fresh category times
                    val calculatedTimes = calculateCategoryTimes(context, finalStats)
                    cachedCategoryTimesMap[cacheKey] = Pair(calculatedTimes, System.currentTimeMillis())
                    calculatedTimes
                }
            } else {
                val calculatedTimes = calculateCategoryTimes(context, finalStats)
                cachedCategoryTimesMap[cacheKey] = Pair(calculatedTimes, System.currentTimeMillis())
                calculatedTimes
            }
            
            val socialTime = categoryTimes["social"] ?: 0L
            val productivityTime = categoryTimes["productivity"] ?: 0L
            val entertainmentTime = categoryTimes["entertainment"] ?: 0L
            val otherTime = categoryTimes["other"] ?: 0L
            
            // Get the limit in milliseconds
            val dailyLimitHours = ScreentimeConfig.getDailyTimeLimit(context, appWidgetId)
            // For example, 4 hours is 14,400,000 ms.
            val dailyLimitMs = java.util.concurrent.TimeUnit.HOURS.toMillis(dailyLimitHours.toLong())

            // Calculate Usage Percent
            val usagePercent = if (dailyLimitMs > 0) ((totalScreenTime * 100) / dailyLimitMs).toInt() else 0
            
            // Text color depends on the limit in ms and the usage percent
            val totalTime = formatScreenTime(totalScreenTime)
            val screentimeColor = getScreentimeTextColor(context, dailyLimitMs, usagePercent)

            // Title text (lowercase)
            val titleFormatted = "screen time"
            
            // Create text bitmaps
            val whiteTextColor = ContextCompat.getColor(context, R.color.widget_white)
            val totalTimeImage = createTextBitmap(context, totalTime, getScreentimeFontSize(), screentimeColor, getScreentimeFontPath())
            val titleImage = createTextBitmap(context, titleFormatted, getTitleFontSize(), whiteTextColor, getTitleFontPath())
            
            // Create multi-segment progress bar
            val progressBarImage = createMultiSegmentProgressBar(
                context,
                socialTime,
                productivityTime,
                entertainmentTime,
                otherTime,
                totalScreenTime,
                dailyLimitMs
            )

            views.setImageViewBitmap(R.id.screentime_time_image, totalTimeImage)
            views.setImageViewBitmap(R.id.screentime_title_image, titleImage)
            views.setImageViewBitmap(R.id.progress_bar_image, progressBarImage)
            
            // Set click listener on entire widget to trigger refresh
            val refreshIntent = Intent(context, getWidgetClass()).apply {
                action = getRefreshAction()
            }
            // This intent carries no widget ID. A tap from any widget clears the class cache and
            // refreshes every widget of the class.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId, // Use widget ID as request code for uniqueness
                refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
            
            // Set content description for accessibility
            val contentDescription = "Screen Time Widget. Tap to refresh. $totalTime, $usagePercent% of $dailyLimitHours hour limit"
            views.setContentDescription(R.id.widget_root, contentDescription)
            
            appWidgetManager.updateAppWidget(appWidgetId, views)
            logD(context, "Updated widget: Total=$totalTime ($usagePercent% of ${dailyLimitHours}h)")
            
        } catch (e: Exception) {
            // On failure the widget keeps its previous content; the error is only logged in
            // debuggable builds.
            logD(context, "Error updating widget: ${e.message}")
        }
    }
    
    /**
     * Handle widget resize - re-apply ratio preference and refresh content.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // A resize reuses cached stats and category times when present.
        updateScreentimeWidget(context, appWidgetManager, appWidgetId, null, true)
    }

    /**
     * Clean up ratio preferences when widgets are removed from the home screen.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // The caches are keyed per class, not per widget, so only ratio entries are removed.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * Create multi-segment progress bar from the category times
     */
    abstract fun createMultiSegmentProgressBar(
        context: Context,
        socialTime: Long,
        productivityTime: Long,
        entertainmentTime: Long,
        otherTime: Long,
        totalTime: Long,
        dailyLimitMs: Long
    ): Bitmap
    
    /**
     * Create empty progress bar
     */
    abstract fun createEmptyProgressBarBitmap(context: Context): Bitmap
    
    /**
     * Create text bitmap
     */
    abstract fun createTextBitmap(context: Context, text: String, textSize: Int, color: Int, fontPath: String): Bitmap
}
