package com.evviro.i.widgets.pack.widgets.analog

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.ClockAppOpener
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

/**
 * Base class for analog clock widgets.
 * This class provides common functionality that is shared between all analog widgets,
 * such as setting up click listeners and managing widget lifecycle events.
 */
abstract class BaseAnalogWidget : AppWidgetProvider() {

    /**
     * Generate a unique action specific to this widget class.
     * This ensures different widget types have different click actions.
     */
    // Use 'by lazy' to create the action string only once.
    open val openClockAction: String by lazy {
        // The action embeds the runtime subclass name, so each widget type gets its own action and
        // only that provider reacts to it. For example, analog3 yields
        // "com.evviro.i.widgets.pack.ACTION_OPEN_CLOCK_ANALOG3". Renaming a subclass changes its
        // action.
        val widgetClassName = this.javaClass.simpleName.uppercase()
        "com.evviro.i.widgets.pack.ACTION_OPEN_CLOCK_$widgetClassName"
    }
    
    /**
     * Get the layout resource ID for this widget.
     */
    abstract val layoutResId: Int
    
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Pending ratio choices are stored for these ids before any of them is drawn, so the first
        // draw already uses them.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        // Update each widget
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }
    
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // A resize or options change rebuilds the whole view set, picking up the new size for the
        // ratio logic.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Stored ratios for removed ids are dropped so they don't outlive their widgets.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }
    
    /**
     * Update a single widget.
     */
    open fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // A new RemoteViews is built on every update. updateAppWidget replaces the full view set,
        // so everything the widget shows must be set in this method.
        val views = RemoteViews(context.packageName, layoutResId)

        WidgetRatioUtils.applyUserPreference(
            context = context,
            views = views,
            appWidgetManager = appWidgetManager,
            appWidgetId = appWidgetId,
            targetView = R.id.widget_root
        )

        // Update widget-specific views
        updateWidgetViews(context, views, appWidgetManager, appWidgetId)
        
        // Set up click listeners
        val clickIntent = Intent(context, this.javaClass).apply {
            action = openClockAction
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }

        // The widget id is the request code, giving each widget its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its extras, and FLAG_IMMUTABLE is required when targeting
        // Android 12 or later.
        val clickPendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId, // Use appWidgetId for a unique request code
            clickIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        setupClickListeners(views, clickPendingIntent)
        
        // Update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
    
    /**
     * Update widget-specific views. To be implemented by subclasses.
     */
    abstract fun updateWidgetViews(
        context: Context,
        remoteViews: RemoteViews,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    )
    
    /**
     * Set up click listeners for various widget elements.
     */
    open fun setupClickListeners(remoteViews: RemoteViews, pendingIntent: PendingIntent) {
        // Set click listeners for various views
        remoteViews.setOnClickPendingIntent(R.id.analog_clock, pendingIntent)
        remoteViews.setOnClickPendingIntent(R.id.daydate, pendingIntent)
        // The background and root also take the tap, so the whole widget area opens the clock.
        remoteViews.setOnClickPendingIntent(R.id.widget_background, pendingIntent)
        remoteViews.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Super runs first so standard widget broadcasts still reach onUpdate and onDeleted. The
        // clock action is handled only here.
        super.onReceive(context, intent)
        if (intent.action == openClockAction) {
            ClockAppOpener.openClockApp(context)
        }
    }
}
