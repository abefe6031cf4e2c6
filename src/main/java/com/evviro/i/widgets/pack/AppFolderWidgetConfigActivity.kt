/*
 * Lets the user choose which launchable apps fill one placed folder widget and whether its icons
 * are in colour, then stores that choice and redraws only that widget. onCreate reads the widget
 * id and matches the host's provider class against FOLDERS, which gives the folder's slot count
 * and its load and save functions. It then fills the Compose state from the installed launcher
 * apps and the stored selection. The screen reads and changes installedApps, selectedPackages and
 * useIcons, and toggle enforces the slot count. saveConfiguration writes through the chosen
 * Folder, broadcasts an update to that provider and returns RESULT_OK to the host.
 */
package com.evviro.i.widgets.pack

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.evviro.i.widgets.pack.widgets.applauncher.AppLauncherWidgetConfigActivity
import com.evviro.i.widgets.pack.widgets.folder.AppFolder1
import com.evviro.i.widgets.pack.widgets.folder.AppFolder2
import com.evviro.i.widgets.pack.widgets.folder.AppFolder3
import com.evviro.i.widgets.pack.widgets.folder.AppFolder4
import com.evviro.i.widgets.pack.widgets.folder.AppFolder5
import com.evviro.i.widgets.pack.widgets.folder.AppFolder6

/**
 * Picks the apps of an AppFolder widget (up to the folder's size) and colour or black-and-white
 * icons, saves them through the folder's companion and redraws the widget. The folder is the
 * provider the host registered for the widget id.
 */
class AppFolderWidgetConfigActivity : ComponentActivity() {

    /**
     * The folders store the same app entry as the launcher widgets.
     */
    typealias AppInfo = AppLauncherWidgetConfigActivity.AppInfo

    /**
     * Binds one provider class to its slot count and to the companion functions that read and
     * write its per-widget app list and icon flag. The activity reaches storage only through
     * these, so another folder type needs just one more FOLDERS entry.
     */
    private class Folder(
        val providerClass: Class<*>,
        val maxApps: Int,
        val loadApps: (Context, Int) -> List<AppInfo>,
        val loadUseIcons: (Context, Int) -> Boolean,
        val saveApps: (Context, Int, List<AppInfo>) -> Unit,
        val saveUseIcons: (Context, Int, Boolean) -> Unit
    )

    /**
     * Stays INVALID until onCreate reads the host's extra, and every load and save is keyed on it.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Assigned in onCreate before setContent, so the screen and saveConfiguration can always read
     * it.
     */
    private lateinit var folder: Folder
    /**
     * Snapshot state lists, so adding or removing entries recomposes the screen without any
     * explicit refresh.
     */
    private val installedApps = mutableStateListOf<AppInfo>()
    /**
     * Holds package names in the order they were picked, which is the slot order saved. It may
     * hold packages that are no longer installed, and saveConfiguration drops those.
     */
    private val selectedPackages = mutableStateListOf<String>()
    private var useIcons by mutableStateOf(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaving without saving tells the host the widget was not configured.
        setResult(RESULT_CANCELED)

        // A missing intent, missing extras or missing key all end up as INVALID_APPWIDGET_ID.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // RESULT_CANCELED is already set, so finishing here makes the host drop the placement.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // This is null when the host has no info for the id.
        val providerName = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId)?.provider?.className
        // When no entry matches, or the name is null, the first entry is used. That means
        // AppFolder1's 9 slots and its storage.
        folder = FOLDERS.firstOrNull { it.providerClass.name == providerName } ?: FOLDERS.first()

        // Both lists are filled before setContent, so the first frame already shows the apps and
        // their checks.
        installedApps.addAll(loadLaunchableApps())
        // Only package names are kept. Labels and icons are taken fresh from installedApps at save
        // time.
        selectedPackages.addAll(folder.loadApps(this, appWidgetId).map { it.packageName })
        useIcons = folder.loadUseIcons(this, appWidgetId)

        setContent {
            MaterialTheme {
                ConfigurationScreen()
            }
        }
    }

    /**
     * Lists the apps that have a launcher activity, one row per package, leaving out this app
     * itself. The rows are sorted by label without regard to case, so "alarm" comes before
     * "Browser".
     */
    private fun loadLaunchableApps(): List<AppInfo> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
            .distinctBy { it.activityInfo.packageName }
            .filter { it.activityInfo.packageName != packageName }
            .map { AppInfo(it.loadLabel(packageManager).toString(), it.activityInfo.packageName, it.loadIcon(packageManager)) }
            .sortedBy { it.appName.lowercase() }
    }

    /**
     * Selection order is slot order; a full folder ignores further picks.
     */
    private fun toggle(app: AppInfo) {
        // remove returns true for a package that is already picked, which deselects it. Otherwise
        // the package is added only while there is room. With maxApps 4 and four apps picked, a
        // fifth tap does nothing until one of the four is unchecked.
        if (!selectedPackages.remove(app.packageName) && selectedPackages.size < folder.maxApps) {
            selectedPackages.add(app.packageName)
        }
    }

    private fun saveConfiguration() {
        // Keeps selection order. A picked package that is missing from installedApps is skipped,
        // so the saved list can be shorter than the selection.
        val apps = selectedPackages.mapNotNull { pkg -> installedApps.firstOrNull { it.packageName == pkg } }
            .map { it.copy(isSelected = true) }
        // Both values are written before the broadcast so the provider's update sees them.
        folder.saveApps(this, appWidgetId, apps)
        folder.saveUseIcons(this, appWidgetId, useIcons)

        // The folder's own update reads the lists just saved.
        sendBroadcast(Intent(this, folder.providerClass).apply {
            // The intent is explicit to folder.providerClass, so only that folder type receives
            // it.
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            // Only this widget's id is passed, so the provider's other placed widgets are not
            // redrawn.
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        })
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        finish()
    }

    @Composable
    fun ConfigurationScreen() {
        // Reading the list size here makes the title recompose with the count, for example "Folder
        // apps (3/9)".
        Scaffold(topBar = { TopAppBar(title = { Text("Folder apps (${selectedPackages.size}/${folder.maxApps})") }) }) { padding ->
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Colour icons", modifier = Modifier.weight(1f))
                    Switch(checked = useIcons, onCheckedChange = { useIcons = it })
                }
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // packageName is a stable key because loadLaunchableApps keeps one entry per
                    // package.
                    items(installedApps, key = { it.packageName }) { app ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { toggle(app) }.padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // The icon drawable is rasterised to 96x96 each time the row is
                            // composed.
                            Image(bitmap = app.icon.toBitmap(96, 96).asImageBitmap(), contentDescription = null, modifier = Modifier.size(40.dp))
                            Text(app.appName, modifier = Modifier.weight(1f))
                            // The check state is derived from selectedPackages, so a pick that
                            // toggle refuses stays unchecked.
                            Checkbox(checked = app.packageName in selectedPackages, onCheckedChange = { toggle(app) })
                        }
                    }
                }
                // The button is disabled while nothing is picked, so an empty folder cannot be
                // saved.
                Button(
                    onClick = { saveConfiguration() },
                    enabled = selectedPackages.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Text("Save")
                }
            }
        }
    }

    private companion object {
        /**
         * Order matters because the first entry is the fallback in onCreate. Slot counts are 9,
         * 21, 4, 4, 10 and 10.
         */
        val FOLDERS = listOf(
            Folder(AppFolder1::class.java, 9, AppFolder1::loadAppsPref, AppFolder1::loadUseIconsPref, AppFolder1::saveAppsPref, AppFolder1::saveUseIconsPref),
            Folder(AppFolder2::class.java, 21, AppFolder2::loadAppsPref, AppFolder2::loadUseIconsPref, AppFolder2::saveAppsPref, AppFolder2::saveUseIconsPref),
            Folder(AppFolder3::class.java, 4, AppFolder3::loadAppsPref, AppFolder3::loadUseIconsPref, AppFolder3::saveAppsPref, AppFolder3::saveUseIconsPref),
            Folder(AppFolder4::class.java, 4, AppFolder4::loadAppsPref, AppFolder4::loadUseIconsPref, AppFolder4::saveAppsPref, AppFolder4::saveUseIconsPref),
            Folder(AppFolder5::class.java, 10, AppFolder5::loadAppsPref, AppFolder5::loadUseIconsPref, AppFolder5::saveAppsPref, AppFolder5::saveUseIconsPref),
            Folder(AppFolder6::class.java, 10, AppFolder6::loadAppsPref, AppFolder6::loadUseIconsPref, AppFolder6::saveAppsPref, AppFolder6::saveUseIconsPref)
        )
    }
}
