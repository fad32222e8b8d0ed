// Stand-ins for two SDK classes under their shipped names: ab_2, the Flutter engine's reply to a
// message handler; ac_2, the Firestore serializer.
package com.google.android.gms.internal.firebase_auth_api

import core.Target
import messaging.StandardMessageCodec
import proto.DocumentResultProto
import proto.StructuredQueryProto
import java.nio.ByteBuffer

/** The reply handed to a message handler: [f] encodes the answer and sends it back. */
class ab_2(private val codec: StandardMessageCodec, private val send: (ByteBuffer?) -> Unit) {
    fun f(reply: Any?) = send(codec.encodeMessage(reply))
}

/** Turns query targets into request parts for the database of [projectId] and back. */
class ac_2(private val projectId: String, private val databaseId: String) {
    /**
     * Only the parent path and collection id are encoded; Firestore's serializer also writes the
     * query's filters, ordering, limit and bounds.
     */
    fun R(target: Target?): DocumentResultProto {
        val parent = "projects/$projectId/databases/$databaseId/documents"
        val parentPath = target!!.path.substringBeforeLast('/', "")
        return DocumentResultProto(
            if (parentPath.isEmpty()) parent else "$parent/$parentPath",
            StructuredQueryProto(target.path.substringAfterLast('/')),
        )
    }

    companion object {
        fun L(parent: String, structuredQuery: StructuredQueryProto): Target {
            val parentPath = parent.substringAfter("/documents", "").trimStart('/')
            return Target(if (parentPath.isEmpty()) structuredQuery.collectionId else "$parentPath/${structuredQuery.collectionId}")
        }
    }
}
