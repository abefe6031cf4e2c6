/*
 * Lets the user pick which music app a home-screen music widget should use, then reports the
 * result back to the widget host. onCreate reads the widget ID from the launching intent and exits
 * early if it is missing. It then loads the stored choice and fills a RecyclerView with a "System
 * Default" entry, apps that answer the music-app launcher category, and installed apps from a
 * fixed list. A tap goes through the adapter's callback into selectedPlayer; the save button
 * writes that value to shared preferences, asks the owning provider to redraw, returns RESULT_OK
 * and fades out before finishing. A notification-access card is checked at creation and again on
 * every resume.
 */
package com.evviro.i.widgets.pack.widgets.music

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evviro.i.widgets.pack.NotificationAccessDialog
import com.evviro.i.widgets.pack.NotificationListener
import com.evviro.i.widgets.pack.R

class MusicConfig : Activity() {

    companion object {
        private const val TAG = "MusicPlayerConfig"
        /**
         * Load and save use the same file and key, and the stored value is either a package name
         * or SYSTEM_DEFAULT.
         */
        private const val PREFS_NAME = "MusicWidgetPrefs"
        private const val KEY_SELECTED_PLAYER = "selected_music_player"
        /**
         * Sentinel stored in place of a package name; getAvailableMusicPlayers skips any resolved
         * package equal to it, so the default row appears once.
         */
        private const val SYSTEM_DEFAULT = "system_default"
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MusicPlayerAdapter
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Starts null, gets the stored value (or SYSTEM_DEFAULT) from loadExistingConfiguration, and
     * is overwritten by every tap; saveConfiguration persists whatever it holds at that moment.
     */
    private var selectedPlayer: String? = null

    /**
     * icon is nullable because both drawable lookups for the default entry may return null;
     * onBindViewHolder skips setting the image in that case.
     */
    data class MusicPlayer(
        val packageName: String,
        val appName: String,
        val icon: Drawable?
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * These flags let the layout extend under the status bar, which the next line makes
         * transparent.
         */
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_music_player_config)

        /**
         * Set first so that any exit before a successful save, including the early finish below or
         * the back button, reports a cancelled configuration to the widget host.
         */
        setResult(RESULT_CANCELED)

        val intent = intent
        /**
         * A null intent, null extras or an absent key all end up as INVALID_APPWIDGET_ID, so the
         * check below covers every case.
         */
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e(TAG, "Invalid widget ID")
            finish()
            return
        }

        /**
         * Must run before the adapter is built, because the adapter takes selectedPlayer as its
         * initial highlighted row.
         */
        loadExistingConfiguration()

        recyclerView = findViewById(R.id.recycler_view_music_players)
        recyclerView.layoutManager = LinearLayoutManager(this)

        val playerList = getAvailableMusicPlayers()
        /**
         * The callback updates both copies of the selection: the activity field, which is what
         * gets saved, and the adapter's field, which is what gets drawn. The lambda reads adapter
         * only when a row is tapped, after this assignment has completed.
         */
        adapter = MusicPlayerAdapter(playerList, selectedPlayer) { packageName ->
            selectedPlayer = packageName
            adapter.updateSelection(packageName)
        }
        recyclerView.adapter = adapter

        val cardView = findViewById<CardView>(R.id.config_card_view)
        val fadeInAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
        fadeInAnim.duration = 400
        cardView.startAnimation(fadeInAnim)

        /**
         * Saving happens in the end action of the 100 ms press-down animation, so a tap persists
         * only after that animation finishes.
         */
        findViewById<Button>(R.id.btn_save_config).setOnClickListener { view ->
            view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100)
                saveConfiguration()
            }
        }

        setupPermissionStatusCard()
    }

    /**
     * Rows are built in a fixed order: the default entry first, then launcher-category matches,
     * then fixed-list apps not already present. Two music activities in one package would each add
     * a row with the same packageName.
     */
    private fun getAvailableMusicPlayers(): List<MusicPlayer> {
        val playerList = mutableListOf<MusicPlayer>()

        // Falls back to the platform play icon if the app's own drawable can't be loaded.
        val systemDefaultIcon = getDrawable(R.drawable.ic_music_note) ?: getDrawable(android.R.drawable.ic_media_play)
        playerList.add(MusicPlayer(SYSTEM_DEFAULT, "System Default", systemDefaultIcon))

        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_APP_MUSIC)
        }

        val resolveInfos = packageManager.queryIntentActivities(intent, 0)

        for (resolveInfo in resolveInfos) {
            val packageName = resolveInfo.activityInfo.packageName
            val appName = resolveInfo.loadLabel(packageManager).toString()
            val icon = resolveInfo.loadIcon(packageManager)

            if (packageName != SYSTEM_DEFAULT) {
                playerList.add(MusicPlayer(packageName, appName, icon))
            }
        }

        addPopularMusicApps(playerList)

        Log.d(TAG, "Found ${playerList.size} music players")
        return playerList
    }

    /**
     * The label comes from the map rather than from the package manager, and the none() check
     * keeps an app already found through the launcher query from being added twice.
     */
    private fun addPopularMusicApps(playerList: MutableList<MusicPlayer>) {
        val popularApps = mapOf(
            "com.spotify.music" to "Spotify",
            "com.google.android.apps.youtube.music" to "YouTube Music",
            "com.apple.android.music" to "Apple Music",
            "com.amazon.mp3" to "Amazon Music",
            "com.soundcloud.android" to "SoundCloud",
            "com.pandora.android" to "Pandora",
            "com.audible.application" to "Audible",
            "com.plexapp.android" to "Plex",
            "org.videolan.vlc" to "VLC"
        )

        for ((packageName, appName) in popularApps) {
            if (isAppInstalled(packageName) && playerList.none { it.packageName == packageName }) {
                try {
                    // getApplicationIcon can still throw if the package disappears after
                    // isAppInstalled returned true; in that case the app is only logged and
                    // skipped.
                    val icon = packageManager.getApplicationIcon(packageName)
                    playerList.add(MusicPlayer(packageName, appName, icon))
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.d(TAG, "App not found: $packageName")
                }
            }
        }
    }

    /**
     * getPackageInfo with no flags serves only as an existence probe; a NameNotFoundException
     * means the app is not installed.
     */
    private fun isAppInstalled(packageName: String): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * The preference is not keyed by appWidgetId, so every widget configured here reads and writes
     * the same entry.
     */
    private fun loadExistingConfiguration() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        selectedPlayer = prefs.getString(KEY_SELECTED_PLAYER, SYSTEM_DEFAULT)
        Log.d(TAG, "Loaded existing configuration: $selectedPlayer")
    }

    /**
     * Order: persist the choice, trigger the redraw, set RESULT_OK, then fade out and finish. The
     * result must be set before finish() for the host to receive it.
     */
    private fun saveConfiguration() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // apply() updates the in-memory preferences immediately and writes to disk in the
        // background, so the broadcast sent next can already read the new value in this process.
        prefs.edit()
            .putString(KEY_SELECTED_PLAYER, selectedPlayer)
            .apply()

        Log.d(TAG, "Saved configuration: $selectedPlayer")

        updateWidget(appWidgetId)

        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, resultValue)

        val cardView = findViewById<CardView>(R.id.config_card_view)
        val fadeOutAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out)
        fadeOutAnim.duration = 300
        cardView.startAnimation(fadeOutAnim)
        // The 300 ms delay matches the fade-out duration set above, so the activity closes just as
        // the card becomes invisible.
        cardView.postDelayed({ finish() }, 300)
    }

    /**
     * Re-reads notification access whenever the user returns, for example from the settings screen
     * opened by the permission card.
     */
    override fun onResume() {
        super.onResume()
        refreshPermissionStatus()
    }

    /**
     * Holds its own copy of the selection, separate from the activity's field; the two are synced
     * only through updateSelection.
     */
    class MusicPlayerAdapter(
        private val players: List<MusicPlayer>,
        private var selectedPlayer: String?,
        private val onPlayerSelected: (String) -> Unit
    ) : RecyclerView.Adapter<MusicPlayerAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val iconImageView: ImageView = view.findViewById(R.id.iv_music_player_icon)
            val nameTextView: TextView = view.findViewById(R.id.tv_music_player_name)
            val selectionIndicator: View = view.findViewById(R.id.selection_indicator)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_music_player, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val player = players[position]

            holder.nameTextView.text = player.appName

            // A null icon leaves the ImageView with whatever drawable it already had.
            player.icon?.let { icon ->
                holder.iconImageView.setImageDrawable(icon)
            }

            val isSelected = player.packageName == selectedPlayer
            holder.selectionIndicator.visibility = if (isSelected) View.VISIBLE else View.GONE

            // The listener is set again on every bind, so the captured player always matches the
            // row's current position.
            holder.itemView.setOnClickListener {
                onPlayerSelected(player.packageName)
            }
        }

        override fun getItemCount(): Int = players.size

        /**
         * Both indexes are looked up before selectedPlayer is overwritten, so the old row can
         * still be found. A package not in the list gives -1 and is skipped. For example, moving
         * from row 0 to row 3 rebinds only rows 0 and 3; tapping the selected row again rebinds it
         * twice.
         */
        fun updateSelection(newSelectedPlayer: String?) {
            val previousSelected = players.indexOfFirst { it.packageName == selectedPlayer }
            val newSelected = players.indexOfFirst { it.packageName == newSelectedPlayer }

            selectedPlayer = newSelectedPlayer

            if (previousSelected != -1) {
                notifyItemChanged(previousSelected)
            }
            if (newSelected != -1) {
                notifyItemChanged(newSelected)
            }
        }
    }

    /**
     * The secure setting holds the flattened component names of every enabled listener; access
     * counts as granted when that string contains this app's listener. A null setting or any
     * exception yields false.
     */
    private fun isNotificationAccessGranted(): Boolean {
        return try {
            val componentName = ComponentName(this, NotificationListener::class.java)
            val flat = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
            flat?.contains(componentName.flattenToString()) == true
        } catch (e: Exception) {
            Log.e(TAG, "Error checking notification access: ${e.message}")
            false
        }
    }

    private fun setupPermissionStatusCard() {
        val permissionStatusCard = findViewById<View>(R.id.permission_status_card)
        val statusText = findViewById<TextView>(R.id.tv_permission_status)
        val statusIcon = findViewById<ImageView>(R.id.iv_permission_icon)

        val hasPermission = isNotificationAccessGranted()
        updatePermissionStatusUI(hasPermission, statusText, statusIcon)

        // Access is checked again at click time, so once it is granted, a tap does nothing.
        permissionStatusCard.setOnClickListener {
            if (!isNotificationAccessGranted()) {
                openNotificationPermissionSettings()
            }
        }
    }

    private fun refreshPermissionStatus() {
        val statusText = findViewById<TextView>(R.id.tv_permission_status)
        val statusIcon = findViewById<ImageView>(R.id.iv_permission_icon)
        val hasPermission = isNotificationAccessGranted()

        updatePermissionStatusUI(hasPermission, statusText, statusIcon)
        Log.d(TAG, "Permission status refreshed: $hasPermission")
    }

    private fun updatePermissionStatusUI(hasPermission: Boolean, statusText: TextView, statusIcon: ImageView) {
        if (hasPermission) {
            statusText.text = "Granted"
            statusText.setTextColor(getColor(R.color.permission_granted))
            statusIcon.setColorFilter(getColor(R.color.permission_granted))
        } else {
            statusText.text = "Tap to Grant"
            statusText.setTextColor(getColor(R.color.permission_denied))
            statusIcon.setColorFilter(getColor(R.color.permission_denied))
        }
    }

    /**
     * Tries the app's own dialog activity first, then the system listener settings. If both fail,
     * the error is only logged.
     */
    private fun openNotificationPermissionSettings() {
        Log.d(TAG, "Opening notification permission settings.")
        try {
            val intent = Intent(this@MusicConfig, NotificationAccessDialog::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Error showing NotificationAccessDialog: ${e.message}. Falling back to system settings.")
            try {
                val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e2: Exception) {
                Log.e(TAG, "Error opening notification listener settings directly: ${e2.message}")
            }
        }
    }

    /**
     * Scans the eight provider classes for one whose current ID list contains widgetId, and sends
     * an update naming only that ID to the first match.
     */
    private fun updateWidget(widgetId: Int) {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val allComponents = listOf(
            Music1::class.java,
            Music2::class.java,
            Music3::class.java,
            Music4::class.java,
            Music5::class.java,
            Music6::class.java,
            Music7::class.java,
            Music8::class.java
        )

        var widgetFound = false

        for (componentClass in allComponents) {
            val thisWidget = ComponentName(this, componentClass)
            val widgetIds = appWidgetManager.getAppWidgetIds(thisWidget)

            // IntArray membership test; a widget not yet bound to any provider falls through to
            // the broadcast-all path below.
            if (widgetId in widgetIds) {
                Log.d(TAG, "Found widget ID $widgetId belongs to ${componentClass.simpleName}")

                val intent = Intent(this, componentClass).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
                }
                sendBroadcast(intent)
                widgetFound = true
                break
            }
        }

        // Without an owning provider, every music provider gets a broadcast listing all of its own IDs.
        if (!widgetFound) {
            // Each provider's list of IDs is read fresh inside the loop, so a provider with no
            // widgets receives an empty array.
            Log.w(TAG, "Could not determine widget type for ID $widgetId, updating all music widgets")

            for (componentClass in allComponents) {
                val intent = Intent(this, componentClass).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(
                        AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        appWidgetManager.getAppWidgetIds(ComponentName(this@MusicConfig, componentClass))
                    )
                }
                sendBroadcast(intent)
            }
        }
    }
}
