// Stand-ins for the Firestore SDK's remote layer (client settings, the datastore's context and
// call, the continuations of a call) and for the Firestore backend. The backend holds its documents
// in memory (path -> fields, created when the backend is) and answers RunAggregationQuery by
// computing count, sum and average over the collection that the request names.
package remote

import async.TaskQueue
import com.google.android.gms.internal.firebase_auth_api.ac_2
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import firebaseapp.Timestamp
import grpc.FlowableWithCheckpoint
import io.grpc.MethodDescriptor
import proto.ProtoMessage
import proto.RunAggregationResponseProto
import proto.RunQueryRequestProto

class ClientSettings(@JvmField val clientContext: ClientContext) {
    @Volatile @JvmField var networkEnabled = true
}

class ClientContext(
    @JvmField val serializer: ac_2,
    @JvmField val call: ClientCall,
    @JvmField val queue: TaskQueue,
) : ResultKind<Map<String?, Any?>>

class ClientCall(@JvmField val provider: FlowableWithCheckpoint, @JvmField val queue: TaskQueue)

/** What a [ResultMapper] built on this object gives, so that Kotlin can type the continuation. */
interface ResultKind<T>

class ResultMapper<T>(@JvmField val kind: Int, @JvmField val a: ResultKind<T>, @JvmField val b: Any?) : Continuation<Any?, T> {
    @Suppress("UNCHECKED_CAST")
    override fun then(task: Task<Any?>): T = when (kind) {
        // Opens a call for the method descriptor b on the backend connection.
        1 -> Tasks.forResult((task.result as FirestoreBackend).open(b as MethodDescriptor<RunQueryRequestProto, RunAggregationResponseProto>))
        // Maps the responses' aggregate_N names back to the caller's aliases through table b.
        else -> (task.result as List<*>).flatMap { (it as RunAggregationResponseProto).result.entries }
            .associate { (b as Map<*, *>)[it.key] to it.value }
    } as T
}

open class FirestoreBackend(documents: Map<String, Map<String, Any?>>) {
    @JvmField val createTime: Timestamp = Timestamp.now()
    private val documents = documents.toSortedMap()

    /** The documents of the collection at [path], in path order. */
    fun collection(path: String) = documents.entries.filter { it.key.substringBeforeLast('/') == path }

    /** Opens a call: it takes the request, unmarshalled as the server receives it, and gives the responses. */
    open fun open(method: MethodDescriptor<RunQueryRequestProto, RunAggregationResponseProto>): (ProtoMessage) -> List<ProtoMessage> = { request ->
        check(method.fullMethodName == "google.firestore.v1.Firestore/RunAggregationQuery") { "Unimplemented: ${method.fullMethodName}" }
        val received = method.parseRequest(method.streamRequest(request as RunQueryRequestProto))
        val query = received.structuredAggregationQuery!!
        val rows = collection(ac_2.L(received.parent, query.structuredQuery!!).path).map { it.value }
        val result = HashMap<String, Any?>()
        for (aggregation in query.aggregations) {
            val path = (aggregation.sum?.field ?: aggregation.average?.field)?.fieldPath
            val values = rows.mapNotNull { row ->
                path?.split('.')?.fold(row as Any?) { value, key -> (value as? Map<*, *>)?.get(key) } as? Number
            }.map { it.toDouble() }
            result[aggregation.alias] = when {
                aggregation.count != null -> rows.size.toLong()
                // This is always a Double, even over no rows or only integers, while Firestore
                // gives an integer sum when every value summed is an integer.
                aggregation.sum != null -> values.sum()
                else -> if (values.isEmpty()) null else values.average()
            }
        }
        val response = RunAggregationResponseProto(result)
        listOf(method.parseResponse(method.streamResponse(response)))
    }
}
