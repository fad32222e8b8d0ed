// Stand-in for the Firestore SDK's public API: an instance on a FirestoreBackend, its queries and
// pipelines, their snapshots, named queries (name -> collection path, given to the constructor)
// and its errors. There is no local cache: every read goes to the backend.
package firestoreapi

import async.TaskQueue
import com.google.android.gms.internal.firebase_auth_api.ac_2
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import firebaseapp.Timestamp
import grpc.FlowableWithCheckpoint
import remote.ClientCall
import remote.ClientContext
import remote.ClientSettings
import remote.FirestoreBackend
import java.util.concurrent.Executors

class FirebaseFirestore(
    @JvmField val backend: FirestoreBackend,
    projectId: String,
    private val namedQueries: Map<String, String> = emptyMap(),
) {
    @JvmField val queue = TaskQueue(Executors.newSingleThreadExecutor())
    @JvmField val settings = ClientSettings(
        ClientContext(ac_2(projectId, "(default)"), ClientCall(FlowableWithCheckpoint(Tasks.forResult(backend), queue), queue), queue),
    )

    fun collection(path: String) = FirestoreQuery(this, path)

    fun getNamedQuery(name: String?): Task<FirestoreQuery?> = Tasks.forResult(namedQueries[name]?.let { collection(it) })
}

class FirestoreQuery(@JvmField val firestore: FirebaseFirestore, @JvmField val path: String, private val limit: Int = Int.MAX_VALUE) {
    /**
     * There is no positivity check here: a limit of 0 yields no documents, whereas Firestore's
     * Query.limit throws IllegalArgumentException for values that are not positive.
     */
    fun limit(limit: Long) = FirestoreQuery(firestore, path, limit.toInt())

    private fun documents() = firestore.backend.collection(path).take(limit)

    /**
     * [source] is ignored and the backend is always read, whereas Firestore with Source.CACHE
     * reads only its local cache.
     */
    fun get(source: Source): Task<QueryResultSnapshot> = Tasks.forResult(QueryResultSnapshot(documents().associate { it.key to it.value }))

    /** Runs the query as a pipeline. */
    fun execute(): Task<PipelineSnapshot> {
        val time = firestore.backend.createTime
        val writer = UserDataWriter(ServerTimestampBehavior.NONE)
        return Tasks.forResult(
            PipelineSnapshot(documents().map { PipelineResultData(DocumentReference(it.key), time, time, it.value, writer) }, Timestamp.now()),
        )
    }
}

class DocumentReference(private val path: String) {
    fun getPath() = path
}

/** The documents a query selected: path -> fields, in path order. */
class QueryResultSnapshot(@JvmField val documents: Map<String, Map<String, Any?>>)

class PipelineSnapshot(@JvmField val results: List<PipelineResultData>, @JvmField val executionTime: Timestamp?)

class PipelineResultData(
    @JvmField val reference: DocumentReference?,
    @JvmField val createTime: Timestamp?,
    @JvmField val updateTime: Timestamp?,
    @JvmField val fields: Map<String, Any?>,
    @JvmField val dataWriter: UserDataWriter,
)

/** Turns stored fields into the caller's map; the backend holds no server timestamps, so [behavior] changes nothing here. */
class UserDataWriter(@JvmField val behavior: ServerTimestampBehavior) {
    fun toMap(fields: Map<String, Any?>): Map<String, Any?> = HashMap(fields)
}

enum class Source { DEFAULT, SERVER, CACHE }

enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

enum class ErrorCode { UNAVAILABLE }

class FirebaseErrorException(message: String, @JvmField val code: ErrorCode) : Exception(message)
