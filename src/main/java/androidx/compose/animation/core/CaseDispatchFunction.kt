/*
 * Bundles four captured values and a case number into a one-argument function, so each call
 * forwards the captures plus its argument to one of two fixed targets after casting every value to
 * the type that target expects.
 */
package androidx.compose.animation.core

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.d0
import kotlin.jvm.internal.e0
import o8.a0_2

class CaseDispatchFunction(val target: Any?,
                           val state: Any?,
                           val block: Any?,
                           val ref: Any?,
                           val caseIndex: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // Case 0 needs an AnimationScope argument. Every other case number, not only 1, reaches
        // the InfiniteTransition target and needs a Long.
        return when(caseIndex) {
            0 -> {
                `Animatable$runAnimation$2`.a((target as Animatable<*, *>), (state as AnimationState<*, *>), (block as (Any?) -> Any?), (ref as d0), (p1 as AnimationScope<*, *>))
            }
            else -> {
                `InfiniteTransition$run$1$1`.g((target as MutableState<*>), (state as InfiniteTransition), (block as e0), (ref as a0_2), (p1 as Long))
            }
        }
    }
}
