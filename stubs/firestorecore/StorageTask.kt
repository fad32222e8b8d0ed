// Stand-in for the Firestore SDK's core: the client an aggregation runs on, and the query whose
// target is made once.
package firestorecore

import core.Target
import firestoreapi.FirebaseFirestore
import firestoreapi.FirestoreQuery

class StorageTask(@JvmField val client: FirebaseFirestore)

class StorageTaskState(@JvmField val source: FirestoreQuery) {
    @JvmField var target: Target? = null

    fun createTarget(source: FirestoreQuery) = Target(source.path)
}

typealias QueryTarget = core.Target
