/*
 * Implements a single-argument callback whose behavior is fixed at construction. invoke reads the
 * immutable kind and target fields, casts target and the incoming argument to the types that case
 * expects, and then either forwards both to a static helper or runs a short body inline. Cases 14
 * and 15 and the fallback work through side effects and return UnitValue.INSTANCE. No field is
 * written after construction, so one instance can be invoked repeatedly over the same captured
 * value.
 */
package androidx.compose.foundation.contextmenu

import app.descriptors.ObjectKind
import app.descriptors.SerialDescriptorBuilder
import app.descriptors.TypeDescriptor

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo

import androidx.compose.foundation.content.ReceiveContentNode
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridIntervalContent
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.PlatformFontVariationSettings_androidKt
import androidx.compose.ui.unit.Density

import c8.DonationItemScope

import c9.DescriptorHolder

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.evviro.i.widgets.pack.AppFolderWidgetConfigActivity
import com.evviro.i.widgets.pack.activities.CustomQuoteWidgetConfigActivity
import com.evviro.i.widgets.pack.model.CustomQuote
import com.evviro.widgets.pack.ui.SettingsScreenKt
import com.evviro.i.widgets.pack.widgets.applauncher.AppLauncherWidgetConfigActivity
import com.evviro.i.widgets.pack.widgets.music.MusicConfig
import com.evviro.i.widgets.pack.widgets.notes.GenericConfig

import l8.IndexMapper

import o7.UnitValue

/** Runs one of several lambda bodies, chosen by [kind], over a single captured value. */
class c_2 : DonationItemScope {
    /**
     * Values 0 through 16 each have their own case; any other value, negatives included, runs the
     * polymorphic-descriptor case at the end of invoke.
     */
    @JvmField val kind: Int
    /**
     * Captured value reused on every call; its runtime type must match what the chosen case casts
     * it to, or the cast throws.
     */
    @JvmField val target: Any?

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Fixes kind to 15 so that invoke cancels the task; the source argument is accepted but never
     * stored.
     */
    constructor(task: w8.CancellableTask?, source: w8.CompletionSource?) {
        kind = 15
        this.target = task
    }

    override fun invoke(o: Any?): Any? {
        val kind = this.kind
        val target = this.target
        when (kind) {
            0 -> return ContextMenuGestures_androidKt.a(target as ContextMenuState?, o as Offset?)
            1 -> return LazyStaggeredGridIntervalContent.c(target as StaggeredGridItemSpan?, o as Int?)
            2 -> return LazyStaggeredGridState.c(target as LazyStaggeredGridState?, o as Float?)
            3 -> return SnapshotStateObserver.c(target as SnapshotStateObserver?, o)
            4 -> return PlatformFontVariationSettings_androidKt.a(target as Density?, o as FontVariation.Setting?)
            5 -> return CustomQuoteWidgetConfigActivity.onQuoteClick(target as CustomQuoteWidgetConfigActivity?,
                    o as CustomQuote?)
            6 -> return AppFolderWidgetConfigActivity.AppListAdapter.ViewHolder.compareApps(
                    target as AppFolderWidgetConfigActivity.AppInfo?, o as AppFolderWidgetConfigActivity.AppInfo?)
            7 -> return SettingsScreenKt.appUpdateSettingsItem(target as Context?, o as AppUpdateInfo?)
            8 -> return AppLauncherWidgetConfigActivity.mapResolveInfo(target as PackageManager?, o as ResolveInfo?)
            9 -> return MusicConfig.handleSelection(target as MusicConfig?, o as String?)
            10 -> return GenericConfig.onOptionSelected(target as GenericConfig?, o as Int?)
            // The cast is to a non-null type, so this case needs a non-null target.
            11 -> return (target as IndexMapper).map(o as Int?)
            // Identity comparison with === lets a collection that contains itself print the
            // placeholder instead of recursing into its own toString; a null element yields
            // "null".
            12 -> return if (o === target as p7.BaseCollection?) "(this Collection)" else o.toString()
            13 -> {
                val map = target as p7.BaseMap?
                val entry = o as Map.Entry<*, *>
                val builder = StringBuilder()
                val key = entry.key
                // Builds key=value, e.g. key "a" and value 1 give "a=1"; either side that is the
                // map itself, by identity, becomes "(this Map)".
                val prefix = builder.append(if (key === map) "(this Map)" else key.toString()).append('=')
                val value = entry.value
                return prefix.append(if (value !== map) value.toString() else "(this Map)").toString()
            }
            14 -> {
                val holder = target as q2.DatabaseHolder
                val db = o as d3.Database
                // Assigns the incoming database to the holder's field, overwriting any earlier
                // value.
                holder.database = db
                return UnitValue.INSTANCE
            }
            15 -> {
                val task = target as w8.CancellableTask
                task.cancel(null)
                return UnitValue.INSTANCE
            }
            16 -> return ReceiveContentNode.a(target as ReceiveContentNode?, o as DragAndDropEvent?)
            else -> {
                val serializer = target as y8.PolymorphicTypeSerializer
                val builder = o as SerialDescriptorBuilder
                // The element named "type" is added before "value", which fixes their order in the
                // built descriptor.
                SerialDescriptorBuilder.addElement(builder, "type", DescriptorHolder.DESCRIPTOR)
                // If c() on the base class returns Foo, the name becomes
                // kotlinx.serialization.Polymorphic<Foo>.
                val name = "kotlinx.serialization.Polymorphic<" +
                        (serializer.baseClass as kotlin.jvm.internal.h_2).c() + ">"
                // Empty array, so the descriptor for the value element is built with no type
                // parameters.
                val typeParameters = arrayOfNulls<TypeDescriptor>(0)
                SerialDescriptorBuilder.addElement(builder, "value",
                        com.bumptech.glide.e_2.d(name, ObjectKind.INSTANCE, typeParameters))
                return UnitValue.INSTANCE
            }
        }
    }
}
