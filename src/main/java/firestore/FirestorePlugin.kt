/*
 * Takes Firestore calls from the plugin, prepares what each one needs and queues a TaskRunnable on
 * the shared cached thread pool, so these methods return without waiting. Instances are looked up
 * by app name in firestoreInstances, which must be filled before any call. The data classes carry
 * requests and answers; the answer types have var fields.
 */
package firestore

import app.dispatch.TaskRunnable
import firestoreapi.AggregateQuery
import firestoreapi.AverageAggregation
import firestoreapi.CountAggregation
import firestoreapi.FieldPaths
import firestoreapi.FirebaseFirestore
import firestoreapi.FirestoreQuery
import firestoreapi.SumAggregation
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import plugin.Result

/** The Cloud Firestore plugin: each call runs on the cached thread pool. */
object FirestorePlugin {
    /** App name -> its Firestore instance. */
    @JvmField val firestoreInstances = HashMap<String, FirebaseFirestore>()

    /**
     * An unknown app name throws NoSuchElementException from getValue, and a null client throws at
     * !!.
     */
    fun getFirestore(client: FirestoreClient?): FirebaseFirestore = firestoreInstances.getValue(client!!.appName)

    fun aggregateQuery(query: FirestoreQuery, source: AggregateSource?, fields: List<AggregateField>, result: Result<MutableList<AggregateResult?>?>) {
        // Builds one spec per field, in the same order as fields, which the runnable also
        // receives. COUNT ignores field, while SUM and AVERAGE parse it as a field path.
        val specs = fields.map {
            when (it.type) {
                AggregateType.COUNT -> CountAggregation()
                AggregateType.SUM -> SumAggregation(FieldPaths.parse(it.field), "sum")
                AggregateType.AVERAGE -> AverageAggregation(FieldPaths.parse(it.field), "average")
            }
        }
        // Kind 2 selects the aggregate job; executePipeline and namedQueryGet use kinds 3 and 4 of
        // the same runnable class.
        FlutterFirebasePlugin.cachedThreadPool.execute(TaskRunnable(AggregateQuery(query, specs), source, fields, result, 2))
    }

    fun executePipeline(client: FirestoreClient, stages: List<Map<String, Any?>>, options: Map<String, Any?>?, result: Result<PipelineResult?>) {
        FlutterFirebasePlugin.cachedThreadPool.execute(TaskRunnable(client, stages, options, result, 3))
    }

    fun namedQueryGet(client: FirestoreClient, name: String, params: QueryParams?, result: Result<Any?>) {
        FlutterFirebasePlugin.cachedThreadPool.execute(TaskRunnable(client, name, result, params, 4))
    }
}

data class FirestoreClient(val appName: String)

enum class AggregateType { COUNT, SUM, AVERAGE }

enum class AggregateSource { SERVER }

data class AggregateField(val type: AggregateType, val field: String? = null)

data class AggregateResult(var type: AggregateType? = null, var field: String? = null, var value: Double? = null)

data class DocumentData(var path: String? = null, var createTime: Long? = null, var updateTime: Long? = null, var data: Map<String, Any?>? = null)

data class PipelineResult(var results: List<DocumentData?>? = null, var executionTime: Long? = null)

/** [source] names a firestoreapi.Source, [serverTimestampBehavior] a ServerTimestampBehavior; null is the default. */
data class QueryParams(val source: String? = null, val serverTimestampBehavior: String? = null)
