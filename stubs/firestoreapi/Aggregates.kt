// Stand-in for the Firestore SDK's aggregation API: the aggregate specs, AggregateQuery, whose
// get() runs the aggregation (TaskRunnable's default branch) on the client's queue, and the
// snapshot of its values by alias.
package firestoreapi

import app.dispatch.TaskRunnable
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import firestorecore.StorageTask
import firestorecore.StorageTaskState
import lists.AggregateList

open class AggregationSpec(private val fieldPath: List<String>?, private val operator: String) {
    val alias: String get() = if (fieldPath == null) operator else operator + "_" + getFieldPath()

    fun getFieldPath() = fieldPath?.joinToString(".") ?: ""
}

class CountAggregation : AggregationSpec(null, "count")

class SumAggregation(fieldPath: List<String>, operator: String) : AggregationSpec(fieldPath, operator)

class AverageAggregation(fieldPath: List<String>, operator: String) : AggregationSpec(fieldPath, operator)

object FieldPaths {
    /**
     * Only empty segments are refused; Firestore's FieldPath parsing also rejects ~, *, /, [ and
     * ].
     */
    fun parse(path: String?): List<String> = path!!.split('.').onEach {
        require(it.isNotEmpty()) { "Invalid field path ($path). Paths must not be empty, begin with '.', end with '.', or contain '..'" }
    }
}

class AggregateQuery(@JvmField val query: FirestoreQuery, @JvmField val specs: List<AggregationSpec>) {
    fun get(): Task<AggregateSnapshot> {
        val tcs = TaskCompletionSource<Any?>()
        val executor = query.firestore.queue.executor
        executor.execute(TaskRunnable(StorageTask(query.firestore), StorageTaskState(query), AggregateList(specs), tcs, 9))
        return tcs.task.continueWith(executor) { AggregateSnapshot(it.result as Map<*, *>) }
    }
}

class AggregateSnapshot(private val data: Map<*, *>) {
    fun getCount() = (data["count"] as Number).toLong()

    fun getValue(spec: AggregationSpec) = data[spec.alias]

    fun getAverage(spec: AggregationSpec) = (data[spec.alias] as Number?)?.toDouble()
}
