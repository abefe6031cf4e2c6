/*
 * Bundles a case number and two captured values into a one-argument function whose invoke casts
 * the captures and its argument to the types the chosen case needs and forwards them to one of 29
 * targets, from transition disposal hooks and font and edit callbacks to widget screen handlers
 * and SQL updates. Cases 20 to 24, 27 and else share one shape: call b.c on the first capture with
 * the argument as c3.a_2 and the second capture. Cases 25 and 26 prepare a statement on the
 * connection passed as argument, bind two values and close it in finally.
 */
package androidx.compose.animation.core

import android.content.Context
import android.os.Bundle
import android.os.Parcel

import androidx.compose.foundation.contextmenu.ContextMenuArea_androidKt
import androidx.compose.foundation.contextmenu.ContextMenuState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.ControlledComposition
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.changelist.Operations
import androidx.compose.runtime.saveable.serialization.SerializableSaverKt
import androidx.compose.runtime.snapshots.`SnapshotStateList$Companion$CREATOR$1`
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontFamilyResolverImpl
import androidx.compose.ui.text.font.TypefaceRequest
import androidx.compose.ui.text.font.TypefaceRequestCache
import androidx.compose.ui.text.font.TypefaceResult
import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.EditProcessor

import com.bumptech.glide.f_2
import com.evviro.i.widgets.pack.ui.components.MoreAppsConfig
import com.evviro.i.widgets.pack.ui.components.moreAppsListItems
import com.evviro.i.widgets.pack.utils.WidgetArrayUtils
import com.evviro.i.widgets.pack.onWidgetSelected
import com.evviro.i.widgets.pack.onCategoryClicked

import l3.g0_2
import l3.i_2

import o8.a0_2
import o8.m1_2
import o8.t1_2

import q8.r_2

import t3.k
import t3.o_2
import t3.t_2
import t3.u_2

import w.u0_2

/**
 * One instance can be invoked many times; any case number other than 0 to 27, negatives included,
 * runs the else branch.
 */
class ScopeDispatchFunction(val caseIndex: Int,
                            val first: Any?,
                            val second: Any?) : (Any?) -> Any? {
    /**
     * Forwarding cases return whatever their target returns; inline branches return Unit, except
     * case 25, which returns the value of f_2.f.
     */
    override fun invoke(p1: Any?): Any? {
        return when(caseIndex) {
            0 -> {
                InfiniteTransitionKt.a((first as InfiniteTransition), (second as InfiniteTransition.TransitionAnimationState<*, *>), (p1 as DisposableEffectScope))
            }
            1 -> {
                SuspendAnimationKt.f((first as (Any?, Any?) -> Any?), (second as TwoWayConverter<*, *>), (p1 as AnimationScope<*, *>))
            }
            2 -> {
                Transition.d((first as a0_2), (second as Transition<*>), (p1 as DisposableEffectScope))
            }
            3 -> {
                TransitionKt.b((first as Transition<*>), (second as Transition<*>), (p1 as DisposableEffectScope))
            }
            4 -> {
                TransitionKt.a((first as Transition<*>), (second as Transition<*>.DeferredAnimation<*, *>), (p1 as DisposableEffectScope))
            }
            5 -> {
                TransitionKt.e((first as Transition<*>), (second as Transition<*>.TransitionAnimationState<*, *>), (p1 as DisposableEffectScope))
            }
            6 -> {
                ContextMenuArea_androidKt.d((first as () -> Any?), (second as ContextMenuState), (p1 as Offset))
            }
            7 -> {
                // Both the second capture and the argument may be null here, as their casts allow
                // it.
                Recomposer.c((first as Recomposer), (second as Throwable?), (p1 as Throwable?))
            }
            8 -> {
                Recomposer.b((first as ControlledComposition), (second as u0_2), p1)
            }
            9 -> {
                Operations.a((first as Operations), (second as String), p1)
            }
            10 -> {
                // The argument must be a boxed Int; a null argument makes the cast throw.
                `SnapshotStateList$Companion$CREATOR$1`.a((first as Parcel), (second as ClassLoader), (p1 as Int))
            }
            11 -> {
                FontFamilyResolverImpl.a((first as FontFamilyResolverImpl), (second as TypefaceRequest), (p1 as (Any?) -> Any?))
            }
            12 -> {
                TypefaceRequestCache.a((first as TypefaceRequestCache), (second as TypefaceRequest), (p1 as TypefaceResult))
            }
            13 -> {
                EditProcessor.a((first as EditCommand), (second as EditProcessor), (p1 as EditCommand))
            }
            14 -> {
                onWidgetSelected((first as Context), (second as MutableState<*>), (p1 as WidgetArrayUtils.Widget))
            }
            15 -> {
                onCategoryClicked((first as MutableState<*>), (second as MutableState<*>), (p1 as String))
            }
            16 -> {
                moreAppsListItems((first as MoreAppsConfig), (second as Context), (p1 as LazyListScope))
            }
            17 -> {
                SerializableSaverKt.a((first as y8.a_2), (second as a3.e_2), (p1 as Bundle))
            }
            18 -> {
                // The job is cancelled with a null cause before state reaches q8.q_2.j, so the
                // second capture must be a q8.q_2, not merely an r_2, or the cast throws.
                val job: m1_2 = (first as t1_2)
                val channel = (second as r_2)
                val state = (p1 as p3.c_2)
                job.cancel(null)
                (channel as q8.q_2).j(state)
                Unit
            }
            19 -> {
                val handlerContext = (first as p8.d_2)
                val block = (second as a1.l)
                val cause = (p1 as Throwable?)
                // block is handed to removeCallbacks on handlerContext.g, and the branch then
                // returns Unit.
                handlerContext.g.removeCallbacks(block)
                Unit
            }
            // b.c receives the argument first and the second capture after it, the reverse of the
            // order in which they arrive.
            20 -> {
                (first as t3.c_2).b.c((p1 as c3.a_2), (second as t3.a_2))
                Unit
            }
            21 -> {
                (first as t3.e_2).b.c((p1 as c3.a_2), (second as t3.d_2))
                Unit
            }
            22 -> {
                (first as t3.h_2).b.c((p1 as c3.a_2), (second as t3.g_2))
                Unit
            }
            23 -> {
                (first as k).b.c((p1 as c3.a_2), (second as t3.j_2))
                Unit
            }
            24 -> {
                (first as t3.m_2).b.c((p1 as c3.a_2), (second as t3.l))
                Unit
            }
            25 -> {
                val state = (first as g0_2)
                val id = (second as String)
                val connection = (p1 as c3.a_2)
                // Placeholders bind by 1-based position: index 1 takes e_2.t(state) widened to
                // Long, and index 2 takes the id string.
                val statement = connection.U("UPDATE workspec SET state=? WHERE id=?")
                val changes = try {
                    statement.b(1, com.bumptech.glide.e_2.t(state).toLong())
                    statement.u(2, id)
                    statement.P()
                    // f_2.f is read on the same connection after P() and before the statement
                    // closes; its value becomes the case result.
                    f_2.f(connection)
                } finally {
                    // close runs even when binding or P() throws, and the exception then reaches
                    // the caller.
                    statement.close()
                }
                changes
            }
            26 -> {
                val output = (first as i_2)
                val id = (second as String)
                val connection = (p1 as c3.a_2)
                // Follows case 25, but the first placeholder takes d_2.v(output) through c, and
                // Unit is returned instead of a value.
                val statement = connection.U("UPDATE workspec SET output=? WHERE id=?")
                try {
                    val emptyData = i_2.b
                    statement.c(1, com.bumptech.glide.d_2.v(output))
                    statement.u(2, id)
                    statement.P()
                } finally {
                    statement.close()
                }
                Unit
            }
            27 -> {
                (first as t3.s).b.c((p1 as c3.a_2), (second as o_2))
                Unit
            }
            else -> {
                (first as u_2).b.c((p1 as c3.a_2), (second as t_2))
                Unit
            }
        }
    }
}
