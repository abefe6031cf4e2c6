/*
 * Implements a single-argument callback that closes over one primitive long and three object
 * values. The long is kept in its own field and passed straight through to every helper. invoke
 * casts the captured objects and the argument according to kind and forwards all five values to
 * one static call. Two constructors hard-code kind 3 and 4, while the general one takes kind as
 * its last parameter.
 */
package androidx.compose.foundation

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.pullrefresh.PullRefreshIndicatorKt
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material3.internal.FloatProducer
import androidx.compose.material3.pulltorefresh.PullToRefreshKt
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.MultiParagraph
import androidx.compose.ui.text.ParagraphInfo

import c8.DonationItemScope

import com.evviro.widgets.pack.ui.SearchBottomSheetKt

import kotlin.jvm.internal.e0
import kotlin.jvm.internal.f0_2

/** Runs one of several lambda bodies, chosen by [kind], over a packed long and three captured values. */
class q_2 : DonationItemScope {
    /**
     * Values 0 through 3 have their own cases; any other value runs the filter-row case.
     */
    @JvmField val kind: Int
    /**
     * Passed unchanged to every case, though each helper takes it in a different parameter
     * position.
     */
    @JvmField val packedValue: Long
    @JvmField val first: Any?
    @JvmField val second: Any?
    @JvmField val third: Any?

    constructor(packedValue: Long, first: FloatArray?, second: f0_2?, third: e0?) {
        // Always selects the paragraph case; its parameter list already gives the types that case
        // casts to.
        kind = 3
        this.packedValue = packedValue
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * General form: kind is the last parameter, and packedValue sits between second and third.
     */
    constructor(first: Any?, second: Any?, packedValue: Long, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.packedValue = packedValue
        this.third = third
    }

    constructor(first: List<*>?, second: String?, third: DonationItemScope?, packedValue: Long) {
        // Kind 4 has no case of its own, so these values reach the else branch that populates the
        // filter row.
        kind = 4
        this.first = first
        this.second = second
        this.third = third
        this.packedValue = packedValue
    }

    override fun invoke(o: Any?): Any? {
        when (kind) {
            // The long goes third for the border and pull-refresh helpers but first for the
            // paragraph helper, so argument order varies per case.
            0 -> {
                val rect = first as Rect?
                val holder = second as kotlin.jvm.internal.h0?
                val colorFilter = third as ColorFilter?
                val scope = o as ContentDrawScope?
                return BorderModifierNode.e(rect, holder, packedValue, colorFilter, scope)
            }
            1 -> {
                val state = first as PullRefreshState?
                val progress = second as State<*>?
                val path = third as Path?
                val scope = o as DrawScope?
                return PullRefreshIndicatorKt.b(state, progress, packedValue, path, scope)
            }
            2 -> {
                val producer = first as FloatProducer?
                val progress = second as State<*>?
                val path = third as Path?
                val scope = o as DrawScope?
                return PullToRefreshKt.f(producer, progress, packedValue, path, scope)
            }
            3 -> {
                val values = first as FloatArray?
                val index = second as f0_2?
                val offset = third as e0?
                val info = o as ParagraphInfo?
                return MultiParagraph.a(packedValue, values, index, offset, info)
            }
            else -> return SearchBottomSheetKt.populateFilterRow(first as List<*>?, second as String?,
                    third as DonationItemScope?, packedValue, o as LazyListScope?)
        }
    }
}
