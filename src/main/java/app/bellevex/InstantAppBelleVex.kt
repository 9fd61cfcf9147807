package app.bellevex

import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Log
import app.bellevex.b_2
import v2.OnFailureListener

/**
 * Which entry point may be used depends on what was passed in, because tag and tableName are cast
 * to a different type in each method.
 */
class InstantAppBelleVex(val tag: Any?, val kind: Int, val tableName: Any?) :
    g0.o_2.a_2,
    x0.r_2,
    t0.g_2.g_3.a_2,
    H1.j_2.a_2,
    OnFailureListener
{
    override fun e(uri: Uri, queryParams: Map<*, *>?): Array<x0.n_2> {
        return createSources()
    }

    fun createSources(): Array<x0.n_2> {
        val factory = tag as H.n_2
        val format = tableName as d0.q_2
        return arrayOf(if (factory.Q(format)) T0.j_2(factory.m(format), format) else q0.k_2.b_2(format))
    }

    override fun b(i: Int, group: d0.J_2, ids: IntArray): h3.N_2<t0.g_2.f_2> {
        val parameters = tag as t0.g_2.c_2
        val text = tableName as String
        val builder = h3.w_2.a_2<t0.g_2.f_2>()
        var index = 0
        // ids must hold at least group.a values, or indexing throws.
        while (index < group.a) {
            builder.c(t0.g_2.f_2(i, group, index, parameters, ids[index], text))
            index++
        }
        return builder.h()
    }

    override fun invoke(arg: Any) {
        // kind values 0 to 4 pick a call, and anything else calls E().
        when(kind) {
            0 -> (arg as b_2).F()
            1 -> (arg as b_2).v0()
            2 -> (arg as b_2).E0()
            3 -> (arg as b_2).o0()
            4 -> (arg as b_2).t0()
            else -> (arg as b_2).E()
        }
    }

    override fun onFailure(e: Exception) {
        val tag = this.tag as String
        @Suppress("UNCHECKED_CAST")
        val onComplete = tableName as () -> Unit
        Log.e(tag, "transferInstantAppQrs: error $e")
        // The completion callback runs on failure too.
        onComplete.invoke()
    }

    override fun apply(o: Any): Any? {
        val eventStore = tag as H1.j_2
        val context = tableName as C1.k_2
        val database: SQLiteDatabase = o as SQLiteDatabase
        val events = ArrayList<H1.h_2>()
        val contextId = H1.j_2.c(database, context)
        // Without a context id no events are loaded, and the list stays empty.
        if (contextId != null) {
            // The last query argument, eventStore.d.c(), is used as the row LIMIT.
            H1.j_2.m(
                database.query(
                    "events",
                    arrayOf("_id", "transport_name", "timestamp_ms", "uptime_ms", "payload_encoding", "payload",
                        "code", "inline"),
                    "context_id = ?",
                    arrayOf(contextId.toString()),
                    null, null, null,
                    eventStore.d.c().toString()
                ),
                F1.a_2(eventStore, events, context)
            )
        }
        // For event ids 3 and 7 the clause becomes "event_id IN (3,7)", and with no events it is
        // "event_id IN ()".
        val metadata = HashMap<Long, Set<H1.j_2.b_2>>()
        // select the metadata of all loaded events
        val builder = StringBuilder("event_id IN (")
        for (i in events.indices) {
            builder.append(events[i].b())
            if (i < events.size - 1) {
                builder.append(',')
            }
        }
        builder.append(')')
        H1.j_2.m(
            database.query("event_metadata", arrayOf("event_id", "name", "value"), builder.toString(), null,
                null, null, null),
            k0.v_2(8, metadata)
        )
        // attach the metadata to the matching events
        val iterator = events.listIterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            // Events that have no metadata stay as they were loaded.
            if (!metadata.containsKey(event.b())) {
                continue
            }
            val eventBuilder = event.a().i()
            for (entry in metadata[event.b()] as Set<H1.j_2.b_2>) {
                eventBuilder.a(entry.a, entry.b)
            }
            // set() replaces the event in place, which keeps the query order.
            iterator.set(H1.b_2(event.b(), event.c(), eventBuilder.b()))
        }
        return events
    }
}
