/*
 * Builds a Firestore query from a list of stage maps, applying them from left to right, and waits
 * for the query's result.
 */
package com.google.android.gms.internal.auth

import com.google.android.gms.tasks.Tasks
import firestoreapi.FirebaseFirestore
import firestoreapi.FirestoreQuery
import firestoreapi.PipelineSnapshot

object g_2 {
    /** Runs the pipeline of [stages], each {"stage": name, "args": {...}}, on [firestore]; blocks until it is done. */
    fun u(firestore: FirebaseFirestore, stages: List<Map<String, Any?>>?, options: Map<String, Any?>?): PipelineSnapshot {
        var query: FirestoreQuery? = null
        // Stages apply in order, so collection must come first; a leading limit fails at query!!
        // with NullPointerException. Example: collection cities then limit 2 gives
        // firestore.collection(cities).limit(2).
        for (stage in stages!!) {
            val args = stage["args"] as Map<*, *>?
            query = when (val name = stage["stage"]) {
                "collection" -> firestore.collection(args!!["path"] as String)
                "limit" -> query!!.limit((args!!["limit"] as Number).toLong())
                else -> throw IllegalArgumentException("Unknown pipeline stage: $name")
            }
        }
        // An empty stage list also fails here, at query!!.
        return Tasks.await(query!!.execute())
    }
}
