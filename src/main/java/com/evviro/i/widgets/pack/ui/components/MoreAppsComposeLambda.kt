/*
 * Dispatches one three-argument function object to one of four bodies chosen by kind, casting the
 * two captured values and three call arguments to that body's types. Kinds 0 and 1 run composable
 * content with a ColumnScope receiver, a Composer and an Int; kind 2 builds an ExchangeFinder;
 * every other kind reaches the last branch.
 */
package com.evviro.i.widgets.pack.ui.components

import android.content.Context
import android.text.Spannable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.platform.extensions.a
import androidx.core.view.e_2
import c8.a_2
import c8.g_2
import concurrent.TaskRunner
import connection.ConnectionPool
import connection.ConnectionUser
import connection.ExchangeFinder
import connection.ForcedConnectPlanner
import connection.RoutePlanner
import network.Address

/** Holds the captured values of several lambdas and runs the body selected by [kind]. */
class MoreAppsComposeLambda(
    @field:JvmField val kind: Int,
    @field:JvmField val first: Any?,
    @field:JvmField val second: Any?,
) : (Any?, Any?, Any?) -> Any? {
    /**
     * Arguments of the wrong type for the chosen kind fail their cast with ClassCastException.
     */
    override operator fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (kind) {
        0 -> {
            val app = first as AppInfo
            val onClick = second as a_2
            val self = p1 as ColumnScope
            appItemContent(app, onClick, self, p2 as Composer, p3 as Int)
        }
        1 -> {
            val config = first as MoreAppsConfig
            val context = second as Context
            val self = p1 as ColumnScope
            moreAppsSectionContent(config, context, self, p2 as Composer, p3 as Int)
        }
        2 -> {
            val seed = first as TaskRunner
            val cache = second as e_2
            val pool = p1 as ConnectionPool
            val address = p2 as Address
            val auth = p3 as ConnectionUser
            // The same TaskRunner feeds both the RoutePlanner and the ExchangeFinder; the pool,
            // address and user come from the call, the cache from construction.
            ExchangeFinder(ForcedConnectPlanner(RoutePlanner(seed, pool, 10000, 10000, 10000, 10000, true, true, address, cache, auth)), seed)
        }
        else -> {
            val text = first as Spannable
            val span = second as g_2
            val style = p1 as SpanStyle
            a(text, span, style, p2 as Int, p3 as Int)
        }
    }
}
