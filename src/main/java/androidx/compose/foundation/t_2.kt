/*
 * Implements a single-argument callback that stores one captured value and a kind; invoke casts
 * both the captured value and the argument to the types the selected case expects, then forwards
 * them to a single static helper.
 */
package androidx.compose.foundation

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.node.TraversableNode

import c8.DonationItemScope

/** Runs one of several lambda bodies, chosen by [kind], over a single captured value. */
class t_2(target: Any?, kind: Int) : DonationItemScope {
    @JvmField val kind: Int = kind
    @JvmField val target: Any? = target

    override fun invoke(o: Any?): Any? {
        val kind = this.kind
        val target = this.target
        // Values 0 through 4 have their own cases; any other kind, negatives included, reaches the
        // scroll case, which casts the argument to Float.
        return when (kind) {
            0 -> `ClickableNode$createPointerInputNodeIfNeeded$1`.a(target as ClickableNode?, o as Offset?)
            1 -> MarqueeModifierNode.a(target as ContentDrawScope?, o as DrawScope?)
            2 -> BasicTooltipKt.f(target as BasicTooltipState?, o as DisposableEffectScope?)
            3 -> BorderModifierNode.c(target as BorderModifierNode?, o as CacheDrawScope?)
            4 -> ClickableKt.a(target as kotlin.jvm.internal.d0?, o as TraversableNode?)
            else -> ScrollState.a(target as ScrollState?, o as Float?)
        }
    }
}
