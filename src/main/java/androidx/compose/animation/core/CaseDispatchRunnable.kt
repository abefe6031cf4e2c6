/*
 * Bundles a case number and two captured values into a no-argument function whose invoke runs one
 * of fifteen unrelated jobs: forwarding to Compose runtime and text helpers, building a JSON
 * alternative-name table, handling HTTP/2 listener and settings events, tearing down a shared
 * network callback or a listener, and a UUID-keyed call wrapped in database calls. Each branch
 * casts first and second to its own types, so a mismatched pairing throws ClassCastException only
 * at invoke time. Case 10 queues a case 11 instance that reads the merged settings it built.
 */
package androidx.compose.animation.core

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemProviderKt
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.text.Handle
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState_androidKt
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.ControlledComposition
import androidx.compose.runtime.MovableContentStateReference
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.State
import androidx.compose.runtime.tooling.CompositionErrorContextImpl

import com.evviro.i.widgets.pack.openPlayStore

import d9.u_2

import e9.k

import java.io.IOException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.UUID

import kotlin.jvm.internal.Ref

import kotlinx.serialization.json.internal.JsonException

import n9.v_2

import o8.a0_2

import p7.b0_2
import p7.x_2

import q2.t_2

import q8.i_2

import u3.f_2

import w.u0_2

/**
 * Instances hold no state beyond these fields and can be invoked repeatedly; any case number
 * outside 0 to 13, negatives included, reaches the else branch.
 */
class CaseDispatchRunnable(val caseIndex: Int,
                           val first: Any?,
                           val second: Any?) : () -> Any? {

    /**
     * Removal and the emptiness check share one hold of constraintTracker.c; a listener absent
     * from d makes remove return false, so d() is not called even if the set is already empty.
     */
    private fun removeConstraintListener(): Any? {
        val tracker = (first as q3.b_2)
        val listener = (second as q3.a_2)
        val constraintTracker = tracker.a
        synchronized(constraintTracker.c) {
            // The last listener gone stops the tracking
            if (constraintTracker.d.remove(listener) && constraintTracker.d.isEmpty()) {
                constraintTracker.d()
            }
        }
        return Unit
    }

    override fun invoke(): Any? {
        return when(caseIndex) {
            0 -> {
                AnimateAsStateKt.a((first as i_2), second)
            }
            1 -> {
                LazyStaggeredGridItemProviderKt.b((first as State<*>), (second as LazyStaggeredGridState))
            }
            2 -> {
                TextFieldSelectionState.b((first as TextFieldSelectionState), (second as Handle))
            }
            3 -> {
                TextFieldSelectionState_androidKt.c((first as a0_2), (second as (Any?) -> Any?))
            }
            4 -> {
                ComposerImpl.a((first as ComposerImpl), (second as MovableContentStateReference))
            }
            5 -> {
                Recomposer.d((first as u0_2), (second as ControlledComposition))
            }
            6 -> {
                CompositionErrorContextImpl.a((first as CompositionErrorContextImpl), second)
            }
            7 -> {
                openPlayStore((first as Context), (second as MutableState<*>))
            }
            8 -> {
                // Maps every alternative JSON name to the index of its element
                val descriptor = (first as a9.g_2)
                val json = (second as d9.c_2)
                // The LinkedHashMap keeps names in visiting order; each name maps to the first
                // element index that claimed it, and a second claim throws instead of overwriting.
                val usedNames: MutableMap<String, Int> = LinkedHashMap()
                val configuration = json.a
                k.l(descriptor, json)
                val size = descriptor.f()
                // Example: element 0 named a and b, element 1 named c gives {a=0, b=0, c=1}; if
                // element 1 were named b instead, visiting it throws, citing both elements.
                for (i in 0 until size) {
                    val matches = ArrayList<Any?>()
                    for (annotation in descriptor.h(i)) {
                        if (annotation is u_2) {
                            matches.add(annotation)
                        }
                    }
                    // Only an element with exactly one u_2 annotation adds names; with none or
                    // several, it is skipped.
                    val jsonNames = (if (matches.size == 1) matches[0] else null) as u_2?
                    if (jsonNames != null) {
                        val aliases = jsonNames.names()
                        if (aliases != null) {
                            for (name in aliases) {
                                // The error wording says enum value when descriptor.e() equals
                                // a9.k.b, otherwise property.
                                val source = if (descriptor.e() == a9.k.b) "enum value" else "property"
                                if (usedNames.containsKey(name)) {
                                    val existingIndex = (b0_2.R(usedNames, name) as Number).toInt()
                                    val message = "The suggested name '" + name + "' for " + source + " " + descriptor.g(i) + " is already one of the names for " + source + " " + descriptor.g(existingIndex) + " in " + descriptor
                                    throw JsonException(message)
                                }
                                usedNames.put(name, i)
                            }
                        }
                    }
                }
                // With no names collected, x_2.g is returned instead of the empty map.
                if (usedNames.isEmpty()) x_2.g else usedNames
            }
            9 -> {
                val connection = (first as n9.n_2)
                val stream = (second as v_2)
                // A listener IOException is logged and turned into PROTOCOL_ERROR on that stream;
                // an IOException from that is swallowed, while other exception types propagate.
                try {
                    connection.g.b(stream)
                } catch (e1: IOException) {
                    val platform = q9.c_2.a
                    val message = "Http2Connection.Listener failure for " + connection.i
                    Log.i("OkHttp", message, e1)
                    try {
                        stream.c(n9.a_2.PROTOCOL_ERROR, e1)
                    } catch (e2: IOException) {
                    }
                }
                Unit
            }
            10 -> {
                val reader = (first as n9.m_2)
                val settings = (second as n9.a0_2)
                // The ObjectRef lets the case 11 instance queued below read the same merged object
                // assigned here.
                val newPeerSettings = Ref.ObjectRef<n9.a0_2>()
                val connection = reader.h
                val delta: Long
                var streams: Array<v_2>? = null
                // Locks nest connection.C, then connection; the merge and the swap of connection.x
                // happen inside both, and connection.C.g follows while C is still held.
                synchronized(connection.C) {
                    synchronized(connection) {
                        val oldSettings = connection.x
                        val merged = n9.a0_2()
                        // Old values are copied first and incoming ones second, so any value
                        // present in settings wins.
                        merged.b(oldSettings)
                        merged.b(settings)
                        newPeerSettings.element = merged
                        // Example: an old merged.a() of 65535 and a new one of 131072 give a delta
                        // of 65537; a smaller new value gives a negative delta.
                        delta = merged.a().toLong() - oldSettings.a()
                        // The stream snapshot is taken only for a nonzero delta with streams
                        // present; otherwise streams stays null and the loop below is skipped.
                        if (delta != 0L && !connection.h.isEmpty()) {
                            streams = connection.h.values.toTypedArray()
                        }
                        connection.x = newPeerSettings.element as n9.a0_2
                        // Queued on connection.p after x is replaced, so case 11 sees the updated
                        // settings.
                        j9.c_2.b(connection.p, connection.i + " onSettings", CaseDispatchRunnable(11, connection, newPeerSettings))
                    }
                    try {
                        connection.C.g(newPeerSettings.element as n9.a0_2)
                    } catch (ioException: IOException) {
                        val errorCode = n9.a_2.PROTOCOL_ERROR
                        connection.g(errorCode, errorCode, ioException)
                    }
                }
                // Streams are adjusted after both locks are released, each under its own monitor;
                // k moves by delta either way, but waiters are woken only when it grows.
                streams?.let { streamsToNotify ->
                    for (stream in streamsToNotify) {
                        synchronized(stream) {
                            stream.k += delta
                            if (delta > 0L) {
                                (stream as java.lang.Object).notifyAll()
                            }
                        }
                    }
                }
                Unit
            }
            11 -> {
                val handler = (first as n9.n_2)
                val merged = (second as Ref.ObjectRef<*>)
                handler.g.a(handler, (merged.element as n9.a0_2))
                Unit
            }
            12 -> {
                val callback = (first as ScopeDispatchFunction)
                val connectivityManager = (second as ConnectivityManager)
                // The shared set p3.g_2.c changes only under p3.g_2.b; removing an absent callback
                // changes nothing.
                synchronized(p3.g_2.b) {
                    val callbacks = p3.g_2.c
                    callbacks.remove(callback)
                    // When the last callback leaves, p3.g_2.a is unregistered and d and e are
                    // reset to null and false.
                    if (callbacks.isEmpty()) {
                        l3.x_2.d().a(p3.l.a, "NetworkRequestConstraintController unregister shared callback")
                        connectivityManager.unregisterNetworkCallback(p3.g_2.a)
                        p3.g_2.d = null
                        p3.g_2.e = false
                    }
                }
                Unit
            }
            13 -> {
                removeConstraintListener()
            }
            else -> {
                val workManager = (first as m3.s)
                val id = (second as UUID)
                val database: t_2 = workManager.c
                // f_2.a runs between database.b() and database.o(); l() is in finally, so it runs
                // even when f_2.a throws, in which case o() is skipped.
                database.b()
                try {
                    val idString = id.toString()
                    f_2.a(workManager, idString)
                    database.o()
                } finally {
                    database.l()
                }
                // Reached only if the database block finished without throwing.
                m3.i_2.b(workManager.b, workManager.c, workManager.e)
                Unit
            }
        }
    }
}
