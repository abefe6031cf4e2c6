/*
 * Rebuilds the app's settings-toggle home-screen widgets after the device finishes booting. When
 * the boot-completed broadcast arrives, the receiver asks AppWidgetManager which instances of each
 * widget provider class are placed. For every class with at least one instance, it sends an
 * explicit ACTION_APPWIDGET_UPDATE broadcast carrying those ids. The WiFi, Data, Airplane, Sound,
 * Location, Alarm, Hotspot, Bluetooth and DND families may also request ConnectivityMonitorService
 * through startConnectivityService, using guards built from id arrays fetched earlier in the same
 * call, while Autorotate, Light and Dark Mode widgets only get the update broadcast. No state
 * outlives one onReceive call, and the family blocks run in a fixed order.
 */
package com.evviro.i.widgets.pack.receivers

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.widgets.settings.Airplane2
import com.evviro.i.widgets.pack.widgets.settings.Airplane4
import com.evviro.i.widgets.pack.widgets.settings.Alarm1
import com.evviro.i.widgets.pack.widgets.settings.Alarm2
import com.evviro.i.widgets.pack.widgets.settings.Alarm4
import com.evviro.i.widgets.pack.widgets.settings.Autorotate2
import com.evviro.i.widgets.pack.widgets.settings.Autorotate4
import com.evviro.i.widgets.pack.widgets.settings.Bluetooth1
import com.evviro.i.widgets.pack.widgets.settings.Bluetooth2
import com.evviro.i.widgets.pack.widgets.settings.DND1
import com.evviro.i.widgets.pack.widgets.settings.DND2
import com.evviro.i.widgets.pack.widgets.settings.DND4
import com.evviro.i.widgets.pack.widgets.settings.DarkMode2
import com.evviro.i.widgets.pack.widgets.settings.DarkMode4
import com.evviro.i.widgets.pack.widgets.settings.Data2
import com.evviro.i.widgets.pack.widgets.settings.Data4
import com.evviro.i.widgets.pack.widgets.settings.Hotspot2
import com.evviro.i.widgets.pack.widgets.settings.Hotspot4
import com.evviro.i.widgets.pack.widgets.settings.Light2
import com.evviro.i.widgets.pack.widgets.settings.Light4
import com.evviro.i.widgets.pack.widgets.settings.Location2
import com.evviro.i.widgets.pack.widgets.settings.Location4
import com.evviro.i.widgets.pack.widgets.settings.Sound2
import com.evviro.i.widgets.pack.widgets.settings.Sound4
import com.evviro.i.widgets.pack.widgets.settings.Wifi2
import com.evviro.i.widgets.pack.widgets.settings.Wifi4

/**
 * The receiver holds no state besides its log tag, so each broadcast is handled from scratch with
 * the Context passed to onReceive. The work runs synchronously inside onReceive; only the service
 * start and the update broadcasts are handed off to the system to finish later.
 */
class BootReceiver : BroadcastReceiver() {
    /**
     * One tag is shared by every Log.d call here, so all boot-time decisions (which families were
     * found, whether the service was requested) can be filtered together in logcat.
     */
    private val TAG = "BootReceiver"

    /**
     * Starts ConnectivityMonitorService as a foreground service
     */
    private fun startConnectivityService(context: Context) {
        // Explicit intent naming the service class, so only that component is targeted; it carries
        // no action or extras, so nothing about which widget family asked for the service is
        // passed along.
        val serviceIntent = Intent(context, ConnectivityMonitorService::class.java)
        // startForegroundService is used because a plain startService from a receiver running in
        // the background can be refused on newer Android versions; the platform then expects the
        // service to promote itself to the foreground shortly after it starts. When a boot pass
        // calls this more than once, as some family combinations below do, each extra call is
        // delivered as another start command to the same service rather than creating a second
        // instance.
        context.startForegroundService(serviceIntent)
    }

    /**
     * The boot path runs top to bottom with no early return, so a family with no placed widgets
     * costs only its getAppWidgetIds lookups and one log line.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action reaching this receiver is ignored, with no log output.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Log.d(TAG, "Boot completed, checking for WiFi, Data, Auto rotate, Airplane Mode, Sound Mode, Location, and Alarm widgets")

            // One manager instance serves every lookup below. getAppWidgetIds gives an empty array
            // when a provider has no placed instances, which is why every decision below is an
            // isNotEmpty or isEmpty test on an array.
            val appWidgetManager = AppWidgetManager.getInstance(context)

            // Check for WiFi widgets (Wifi4 is original, Wifi2 is new)
            val wifi4Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Wifi4::class.java)
            )
            // WiFi, Data, Airplane, Bluetooth, Autorotate and Sound ids are all fetched before any
            // branch runs because the service guards reach forward: the Airplane branch reads the
            // Data and Sound arrays, and the Alarm, Hotspot and DND branches read the Bluetooth
            // arrays, even though those families are handled further down.
            val wifi2Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Wifi2::class.java)
            )

            // Check for Data widgets (Data4 is original, Data2 is new)
            val data4Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Data4::class.java)
            )
            // Data ids feed the Data branch and also the Airplane, Alarm, Hotspot, Bluetooth and
            // DND service guards.
            val data2Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Data2::class.java)
            )

            // Check for Airplane Mode widgets (Airplane4 is original, Airplane2 is new)
            val airplane4Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Airplane4::class.java)
            )
            // Airplane ids are read by the Airplane branch and by the Alarm, Hotspot, Bluetooth
            // and DND guards, but not by the Data or Sound guards.
            val airplane2Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Airplane2::class.java)
            )

            // Check for Bluetooth widgets (Bluetooth1 is original, Bluetooth2 is new)
            val bluetooth1Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Bluetooth1::class.java)
            )
            // Bluetooth ids appear in the Alarm, Hotspot and DND guards and in the Bluetooth
            // branch near the end; the Bluetooth branch's own guard does not look at them.
            val bluetooth2Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Bluetooth2::class.java)
            )

            // Check for Auto rotate widgets (Autorotate4 is original, Autorotate2 is new)
            val autorotate4Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Autorotate4::class.java)
            )
            // Autorotate ids are used only by the Autorotate branch and never by a service guard.
            val autorotate2Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Autorotate2::class.java)
            )

            // Check for Sound Mode widgets (Sound4 is original, Sound2 is new)
            val sound4Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Sound4::class.java)
            )
            // Sound ids appear in every service guard except the Sound branch's own and
            // Location's, which has no guard at all.
            val sound2Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Sound2::class.java)
            )

            // If any WiFi widgets exist, start the ConnectivityMonitorService
            if (wifi4Ids.isNotEmpty() || wifi2Ids.isNotEmpty()) {
                Log.d(TAG, "Found ${wifi4Ids.size} original WiFi widgets and ${wifi2Ids.size} new WiFi widgets, starting service")
                // WiFi and Location are the only families that request the service without a
                // guard; every guarded branch below treats a non-empty WiFi array as proof that
                // the service has already been requested.
                startConnectivityService(context)

                // Update all original WiFi widgets
                if (wifi4Ids.isNotEmpty()) {
                    // The intent names the provider class, so only Wifi4's receiver gets this
                    // update, and EXTRA_APPWIDGET_IDS limits it to the ids just fetched. For
                    // example, two placed Wifi4 widgets produce one broadcast listing both ids,
                    // not two broadcasts.
                    val updateIntent = Intent(context, Wifi4::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, wifi4Ids)
                    }
                    // sendBroadcast only queues the intent and returns; it does not wait for the
                    // provider to redraw the widgets.
                    context.sendBroadcast(updateIntent)
                }

                // Update all new WiFi widgets
                if (wifi2Ids.isNotEmpty()) {
                    val updateIntent2 = Intent(context, Wifi2::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, wifi2Ids)
                    }
                    context.sendBroadcast(updateIntent2)
                }
            } else {
                // Even with no WiFi widgets, the service can still be requested by a later branch;
                // this message covers only the WiFi decision.
                Log.d(TAG, "No WiFi widgets found, not starting Connectivity service")
            }

            // Update Auto rotate widgets (no service started here)
            if (autorotate4Ids.isNotEmpty() || autorotate2Ids.isNotEmpty()) {
                Log.d(TAG, "Found ${autorotate4Ids.size} original Auto rotate widgets and ${autorotate2Ids.size} new Auto rotate widgets, updating directly")

                // Update all original Auto rotate widgets
                if (autorotate4Ids.isNotEmpty()) {
                    // Autorotate, Light and Dark Mode follow the same per-class update pattern but
                    // never touch the service, so whether they are placed has no effect on any
                    // guard.
                    val updateIntent = Intent(context, Autorotate4::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, autorotate4Ids)
                    }
                    context.sendBroadcast(updateIntent)
                    Log.d(TAG, "Update broadcast sent to original Auto rotate widgets")
                }

                // Update all new Auto rotate widgets
                if (autorotate2Ids.isNotEmpty()) {
                    val updateIntent2 = Intent(context, Autorotate2::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, autorotate2Ids)
                    }
                    context.sendBroadcast(updateIntent2)
                    Log.d(TAG, "Update broadcast sent to new Auto rotate widgets")
                }
            } else {
                Log.d(TAG, "No Auto rotate widgets found")
            }

            // Check and start service for Airplane Mode widgets if they exist
            if (airplane4Ids.isNotEmpty() || airplane2Ids.isNotEmpty()) {
                Log.d(TAG, "Found ${airplane4Ids.size} original Airplane Mode widgets and ${airplane2Ids.size} new Airplane Mode widgets")

                // Start ConnectivityMonitorService if not already started by other widgets
                if (wifi4Ids.isEmpty() && wifi2Ids.isEmpty() && data4Ids.isEmpty() && data2Ids.isEmpty() &&
                    sound4Ids.isEmpty() && sound2Ids.isEmpty()) {
                    // The Airplane guard skips the start when WiFi, Data or Sound widgets exist,
                    // because those branches request the service themselves: WiFi earlier, Data
                    // and Sound later in this method. For example, with only Airplane and Sound
                    // widgets placed, this branch skips the start, and the Sound branch requests
                    // the service because its guard checks only WiFi.
                    Log.d(TAG, "Starting Connectivity monitor service for Airplane Mode widgets")
                    startConnectivityService(context)
                } else {
                    // When Data or Sound widgets are the reason for reaching this else, no request
                    // has been made yet at this point; it comes from one of those later branches.
                    Log.d(TAG, "Connectivity service already started by other widgets")
                }

                // Update all original Airplane Mode widgets
                if (airplane4Ids.isNotEmpty()) {
                    val updateIntent = Intent(context, Airplane4::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, airplane4Ids)
                    }
                    context.sendBroadcast(updateIntent)
                }

                // Update all new Airplane Mode widgets
                if (airplane2Ids.isNotEmpty()) {
                    val updateIntent2 = Intent(context, Airplane2::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, airplane2Ids)
                    }
                    context.sendBroadcast(updateIntent2)
                }
            } else {
                Log.d(TAG, "No Airplane Mode widgets found")
            }

            // Check and start service for Data widgets if they exist
            if (data4Ids.isNotEmpty() || data2Ids.isNotEmpty()) {
                Log.d(TAG, "Found ${data4Ids.size} original Data widgets and ${data2Ids.size} new Data widgets")

                // Start ConnectivityMonitorService if not already started by other widgets
                if (wifi4Ids.isEmpty() && wifi2Ids.isEmpty() &&
                    sound4Ids.isEmpty() && sound2Ids.isEmpty()) {
                    // The Data guard defers to WiFi (handled earlier) and Sound (handled later)
                    // but ignores Airplane. With Airplane and Data widgets placed and no WiFi or
                    // Sound, the Airplane branch skipped the start, and this branch makes the only
                    // request.
                    Log.d(TAG, "Starting Connectivity monitor service for Data widgets")
                    startConnectivityService(context)
                } else {
                    Log.d(TAG, "Connectivity service already started by other widgets")
                }

                // Update all original Data widgets
                if (data4Ids.isNotEmpty()) {
                    val updateIntent = Intent(context, Data4::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, data4Ids)
                    }
                    context.sendBroadcast(updateIntent)
                }

                // Update all new Data widgets
                if (data2Ids.isNotEmpty()) {
                    val updateIntent2 = Intent(context, Data2::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, data2Ids)
                    }
                    context.sendBroadcast(updateIntent2)
                }
            } else {
                Log.d(TAG, "No Data widgets found")
            }

            // Check and start service for Sound Mode widgets if they exist
            if (sound4Ids.isNotEmpty() || sound2Ids.isNotEmpty()) {
                Log.d(TAG, "Found ${sound4Ids.size} original Sound Mode widgets and ${sound2Ids.size} new Sound Mode widgets")

                // Start ConnectivityMonitorService if not already started by other widgets
                if (wifi4Ids.isEmpty() && wifi2Ids.isEmpty()) {
                    // Sound checks only WiFi, so it is the last fallback among the WiFi, Data,
                    // Airplane and Sound families: whenever a Sound widget exists and no WiFi
                    // widget does, this branch requests the service, whether or not Data or
                    // Airplane widgets are placed.
                    Log.d(TAG, "Starting Connectivity monitor service for Sound Mode widgets")
                    startConnectivityService(context)
                } else {
                    Log.d(TAG, "Connectivity service already started by other widgets")
                }

                // Update all original Sound Mode widgets
                if (sound4Ids.isNotEmpty()) {
                    val updateIntent = Intent(context, Sound4::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, sound4Ids)
                    }
                    context.sendBroadcast(updateIntent)
                }

                // Update all new Sound Mode widgets
                if (sound2Ids.isNotEmpty()) {
                    val updateIntent2 = Intent(context, Sound2::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, sound2Ids)
                    }
                    context.sendBroadcast(updateIntent2)
                }
            } else {
                Log.d(TAG, "No Sound Mode widgets found")
            }

            // Check for Location widgets (Location4 is original, Location2 is new)
            val location4Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Location4::class.java)
            )
            // Location ids are fetched here rather than up front because no service guard reads
            // them; the same holds for the Alarm, Hotspot, Light, DND and Dark Mode arrays fetched
            // further down.
            val location2Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Location2::class.java)
            )

            // If any Location widgets exist, start the ConnectivityMonitorService
            if (location4Ids.isNotEmpty() || location2Ids.isNotEmpty()) {
                Log.d(TAG, "Found ${location4Ids.size} original Location widgets and ${location2Ids.size} new Location widgets, starting service")
                // This request has no guard, so with both WiFi and Location widgets placed,
                // startConnectivityService runs twice in the same boot pass; the second call
                // reaches the same service as the first.
                startConnectivityService(context)

                // Update all original Location widgets
                if (location4Ids.isNotEmpty()) {
                    val updateIntent = Intent(context, Location4::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, location4Ids)
                    }
                    context.sendBroadcast(updateIntent)
                }

                // Update all new Location widgets
                if (location2Ids.isNotEmpty()) {
                    val updateIntent2 = Intent(context, Location2::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, location2Ids)
                    }
                    context.sendBroadcast(updateIntent2)
                }
            } else {
                Log.d(TAG, "No Location widgets found, not starting Location service")
            }

            // Check for Alarm widgets (Alarm4 is original, Alarm2 is new)
            val alarm4Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Alarm4::class.java)
            )
            // Alarm is handled as three provider classes, Alarm4, Alarm1 and Alarm2, each getting
            // its own update broadcast; the branch runs when any one of the three has placed
            // instances.
            val alarm1Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Alarm1::class.java)
            )
            val alarm2Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Alarm2::class.java)
            )

            // If any Alarm widgets exist, start the service if needed and update them
            if (alarm4Ids.isNotEmpty() || alarm1Ids.isNotEmpty() || alarm2Ids.isNotEmpty()) {
                Log.d(TAG, "Found ${alarm4Ids.size} original Alarm widgets, ${alarm1Ids.size} Alarm1 widgets, and ${alarm2Ids.size} new Alarm widgets")

                // Start ConnectivityMonitorService if not already started by other widgets
                if (wifi4Ids.isEmpty() && wifi2Ids.isEmpty() && data4Ids.isEmpty() && data2Ids.isEmpty() &&
                    airplane4Ids.isEmpty() && airplane2Ids.isEmpty() && bluetooth1Ids.isEmpty() && bluetooth2Ids.isEmpty() &&
                    sound4Ids.isEmpty() && sound2Ids.isEmpty()) {
                    // The Alarm guard adds Bluetooth to the WiFi, Data, Airplane and Sound checks,
                    // relying on one of those branches to make the request. For example, with only
                    // Alarm and Bluetooth widgets placed, this start is skipped, and the Bluetooth
                    // branch further down requests the service because its guard does not include
                    // Alarm.
                    Log.d(TAG, "Starting Connectivity monitor service for Alarm widgets")
                    startConnectivityService(context)
                } else {
                    Log.d(TAG, "Connectivity service already started by other widgets")
                }

                // Update all original Alarm widgets
                if (alarm4Ids.isNotEmpty()) {
                    val updateIntent = Intent(context, Alarm4::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, alarm4Ids)
                    }
                    context.sendBroadcast(updateIntent)
                }

                // Update all Alarm1 widgets
                if (alarm1Ids.isNotEmpty()) {
                    val updateIntent1 = Intent(context, Alarm1::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, alarm1Ids)
                    }
                    context.sendBroadcast(updateIntent1)
                }

                // Update all new Alarm widgets
                if (alarm2Ids.isNotEmpty()) {
                    val updateIntent2 = Intent(context, Alarm2::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, alarm2Ids)
                    }
                    context.sendBroadcast(updateIntent2)
                }
            } else {
                Log.d(TAG, "No Alarm widgets found")
            }

            // Check for Hotspot widgets (Hotspot4 is original, Hotspot2 is new)
            val hotspot4Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Hotspot4::class.java)
            )
            // Like Alarm's, Hotspot ids are read only by their own branch, never by another
            // family's guard.
            val hotspot2Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Hotspot2::class.java)
            )

            // If any Hotspot widgets exist, start the ConnectivityMonitorService
            if (hotspot4Ids.isNotEmpty() || hotspot2Ids.isNotEmpty()) {
                Log.d(TAG, "Found ${hotspot4Ids.size} original Hotspot widgets and ${hotspot2Ids.size} new Hotspot widgets")

                // Start ConnectivityMonitorService if not already started by other widgets
                if (wifi4Ids.isEmpty() && wifi2Ids.isEmpty() && data4Ids.isEmpty() && data2Ids.isEmpty() &&
                    airplane4Ids.isEmpty() && airplane2Ids.isEmpty() && bluetooth1Ids.isEmpty() && bluetooth2Ids.isEmpty() &&
                    sound4Ids.isEmpty() && sound2Ids.isEmpty()) {
                    // Hotspot uses the same guard as Alarm, so when both families are placed and
                    // none of the listed ones are, each branch requests the service, which gives
                    // two start calls in one boot pass.
                    Log.d(TAG, "Starting Connectivity monitor service for Hotspot widgets")
                    startConnectivityService(context)
                } else {
                    Log.d(TAG, "Connectivity service already started by other widgets")
                }

                // Update all original Hotspot widgets
                if (hotspot4Ids.isNotEmpty()) {
                    val updateIntent = Intent(context, Hotspot4::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, hotspot4Ids)
                    }
                    context.sendBroadcast(updateIntent)
                }

                // Update all new Hotspot widgets
                if (hotspot2Ids.isNotEmpty()) {
                    val updateIntent2 = Intent(context, Hotspot2::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, hotspot2Ids)
                    }
                    context.sendBroadcast(updateIntent2)
                }
            } else {
                Log.d(TAG, "No Hotspot widgets found")
            }

            // Check for Light widgets (Light4 is original, Light2 is new)
            val light4Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Light4::class.java)
            )
            // Light ids are read by no service guard; only the Light update broadcasts use them.
            val light2Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Light2::class.java)
            )

            // Light widgets don't start the ConnectivityMonitorService
            // Update them directly like Autorotate and DarkMode
            if (light4Ids.isNotEmpty() || light2Ids.isNotEmpty()) {
                Log.d(TAG, "Found ${light4Ids.size} original Light widgets and ${light2Ids.size} new Light widgets, updating directly")

                // Update all original Light widgets
                if (light4Ids.isNotEmpty()) {
                    val updateIntent = Intent(context, Light4::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, light4Ids)
                    }
                    context.sendBroadcast(updateIntent)
                }

                // Update all new Light widgets
                if (light2Ids.isNotEmpty()) {
                    val updateIntent2 = Intent(context, Light2::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, light2Ids)
                    }
                    context.sendBroadcast(updateIntent2)
                }
            } else {
                Log.d(TAG, "No Light widgets found")
            }

            // Check and start service for Bluetooth widgets if they exist
            if (bluetooth1Ids.isNotEmpty() || bluetooth2Ids.isNotEmpty()) {
                Log.d(TAG, "Found ${bluetooth1Ids.size} original Bluetooth widgets and ${bluetooth2Ids.size} new Bluetooth widgets")

                // Start ConnectivityMonitorService if not already started by other widgets
                if (wifi4Ids.isEmpty() && wifi2Ids.isEmpty() && data4Ids.isEmpty() && data2Ids.isEmpty() &&
                    airplane4Ids.isEmpty() && airplane2Ids.isEmpty() &&
                    sound4Ids.isEmpty() && sound2Ids.isEmpty()) {
                    // The Bluetooth guard leaves out Bluetooth itself and the Alarm, Hotspot and
                    // DND families. That lets the Alarm and Hotspot guards above and the DND guard
                    // below defer to it: whenever Bluetooth widgets exist and no WiFi, Data,
                    // Airplane or Sound widgets do, this branch makes the request.
                    Log.d(TAG, "Starting Connectivity monitor service for Bluetooth widgets")
                    startConnectivityService(context)
                } else {
                    Log.d(TAG, "Connectivity service already started by other widgets")
                }

                // Update all original Bluetooth widgets
                if (bluetooth1Ids.isNotEmpty()) {
                    val updateIntent = Intent(context, Bluetooth1::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, bluetooth1Ids)
                    }
                    context.sendBroadcast(updateIntent)
                }

                // Update all new Bluetooth widgets
                if (bluetooth2Ids.isNotEmpty()) {
                    val updateIntent2 = Intent(context, Bluetooth2::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, bluetooth2Ids)
                    }
                    context.sendBroadcast(updateIntent2)
                }
            } else {
                Log.d(TAG, "No Bluetooth widgets found")
            }

            // Check for DND widgets (DND4 is original, DND2 is new)
            val dnd4Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, DND4::class.java)
            )
            // DND also spans three provider classes, DND4, DND1 and DND2; the branch runs if any
            // one of them has placed instances, and each class gets its own broadcast.
            val dnd1Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, DND1::class.java)
            )
            val dnd2Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, DND2::class.java)
            )

            // If any DND widgets exist, start the ConnectivityMonitorService
            if (dnd4Ids.isNotEmpty() || dnd1Ids.isNotEmpty() || dnd2Ids.isNotEmpty()) {
                Log.d(TAG, "Found ${dnd4Ids.size} original DND widgets, ${dnd1Ids.size} DND1 widgets, and ${dnd2Ids.size} new DND widgets")

                // Start ConnectivityMonitorService if not already started by other widgets
                if (wifi4Ids.isEmpty() && wifi2Ids.isEmpty() && data4Ids.isEmpty() && data2Ids.isEmpty() &&
                    airplane4Ids.isEmpty() && airplane2Ids.isEmpty() &&
                    bluetooth1Ids.isEmpty() && bluetooth2Ids.isEmpty() &&
                    sound4Ids.isEmpty() && sound2Ids.isEmpty()) {
                    // This is the same guard as Alarm and Hotspot, spread over more lines. For
                    // example, with only DND and Location widgets placed, both the Location branch
                    // and this one request the service.
                    Log.d(TAG, "Starting Connectivity monitor service for DND widgets")
                    startConnectivityService(context)
                } else {
                    Log.d(TAG, "Connectivity service already started by other widgets")
                }

                // Update all original DND widgets
                if (dnd4Ids.isNotEmpty()) {
                    val updateIntent = Intent(context, DND4::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, dnd4Ids)
                    }
                    context.sendBroadcast(updateIntent)
                }

                // Update all DND1 widgets
                if (dnd1Ids.isNotEmpty()) {
                    val updateIntent1 = Intent(context, DND1::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, dnd1Ids)
                    }
                    context.sendBroadcast(updateIntent1)
                }

                // Update all new DND widgets
                if (dnd2Ids.isNotEmpty()) {
                    val updateIntent2 = Intent(context, DND2::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, dnd2Ids)
                    }
                    context.sendBroadcast(updateIntent2)
                }
            } else {
                Log.d(TAG, "No DND widgets found")
            }

            // Check for Dark Mode widgets (DarkMode4 is original, DarkMode2 is new)
            val darkMode4Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, DarkMode4::class.java)
            )
            // Dark Mode ids, like the Light and Autorotate ids, are never part of a service guard.
            val darkMode2Ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, DarkMode2::class.java)
            )

            // Dark Mode widgets don't start the ConnectivityMonitorService
            // Update them directly like Autorotate
            if (darkMode4Ids.isNotEmpty() || darkMode2Ids.isNotEmpty()) {
                // This is the final block of the boot path; once it finishes, onReceive returns
                // and the platform treats the broadcast as handled, with only the queued
                // broadcasts and service requests still pending.
                Log.d(TAG, "Found ${darkMode4Ids.size} original Dark Mode widgets and ${darkMode2Ids.size} new Dark Mode widgets, updating directly")

                // Update all original Dark Mode widgets
                if (darkMode4Ids.isNotEmpty()) {
                    val updateIntent = Intent(context, DarkMode4::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, darkMode4Ids)
                    }
                    context.sendBroadcast(updateIntent)
                    Log.d(TAG, "Update broadcast sent to original Dark Mode widgets")
                }

                // Update all new Dark Mode widgets
                if (darkMode2Ids.isNotEmpty()) {
                    val updateIntent2 = Intent(context, DarkMode2::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, darkMode2Ids)
                    }
                    context.sendBroadcast(updateIntent2)
                    Log.d(TAG, "Update broadcast sent to new Dark Mode widgets")
                }
            } else {
                Log.d(TAG, "No Dark Mode widgets found")
            }
        }
    }
}
