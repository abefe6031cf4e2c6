/*
 * Implements a single-argument callback that closes over three values and a kind chosen at
 * construction. invoke casts the captured values and the argument to the types each case expects
 * and hands them to one helper. The two constructors fill the same fields but take them in
 * different orders, so callers must follow the order of the one they use. The last two cases
 * differ only in which attach method runs and in the number stored with the returned
 * DisposableHandle.
 */
package androidx.compose.foundation

import android.content.Context

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasureScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridMeasureContext
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridMeasureKt
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState_androidKt
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.lifecycle.w_2

import c8.ActionCallback
import c8.DonationItemScope

import com.evviro.widgets.pack.ui.WallpaperScreenKt
import com.evviro.widgets.pack.ui.WidgetManagementBottomSheetKt
import com.evviro.i.widgets.pack.utils.WidgetRefreshUtils

import d.EffectHost

import e.DisposableHandle
import e.ObserverRef
import e.OwnerRef

import o8.ActionHandler

import java.util.ArrayList

import kotlin.jvm.internal.g0_2

/** Runs one of several lambda bodies, chosen by [kind], over three captured values. */
class m_2 : DonationItemScope {
    /**
     * Values 0 through 8 have their own cases; every other value runs the observer-attaching case.
     */
    @JvmField val kind: Int
    @JvmField val second: Any?
    @JvmField val first: Any?
    @JvmField val third: Any?

    constructor(kind: Int, second: Any?, first: Any?, third: Any?, flag: Boolean) {
        // flag is accepted but never stored; kind comes first, and second precedes first in the
        // parameter list.
        this.kind = kind
        this.second = second
        this.first = first
        this.third = third
    }

    /**
     * Fills the same fields as the other constructor, but with kind last and first before second.
     */
    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    override fun invoke(o: Any?): Any? {
        when (kind) {
            0 -> return BasicTooltipKt.c(first as String?, second as ActionHandler?, third as BasicTooltipState?,
                    o as SemanticsPropertyReceiver?)
            1 -> return LazyStaggeredGridMeasureKt.c(first as List<*>?, second as LazyStaggeredGridMeasureContext?,
                    third as LazyLayoutMeasureScope?, o as Placeable.PlacementScope?)
            2 -> return LazyStaggeredGridMeasureKt.a(first as LazyStaggeredGridMeasureContext?, second as ArrayList<*>?,
                    third as LazyLayoutMeasureScope?, o as Placeable.PlacementScope?)
            3 -> return TextFieldSelectionState.k(first as ActionCallback?, second as TextFieldSelectionState?,
                    third as ActionCallback?, o as Offset?)
            4 -> return TextFieldSelectionState.a(first as g0_2?, second as TextFieldSelectionState?,
                    third as g0_2?, o as Offset?)
            5 -> return TextFieldSelectionState_androidKt.b(first as TextFieldSelectionState?, second as ActionHandler?,
                    third as Context?, o as TextContextMenuBuilderScope?)
            // Here second is cast to a list and first to a string, so the captured values must
            // have been stored in that pairing.
            6 -> return WallpaperScreenKt.addCategoryItems(second as List<*>?, first as String?,
                    third as DonationItemScope?, o as LazyListScope?)
            7 -> return WidgetManagementBottomSheetKt.onWidgetInstanceSelected(second as ActionHandler?,
                    first as Context?, third as MutableState<*>?, o as WidgetRefreshUtils.WidgetInstance?)
            8 -> {
                val effectHost = first as EffectHost
                val owner = second as w_2?
                val ownerRef = third as OwnerRef?
                effectHost.attachOwner(owner, ownerRef)
                // The owner is attached before the handle is built; this handle pairs ownerRef
                // with 1, while the other attach case uses 2.
                return DisposableHandle(ownerRef, 1)
            }
            else -> {
                val effectHost = first as EffectHost
                val owner = second as w_2?
                val observerRef = third as ObserverRef?
                effectHost.attachObserver(owner, observerRef)
                // Attaches the observer first, then returns a handle pairing observerRef with 2.
                return DisposableHandle(observerRef, 2)
            }
        }
    }
}
