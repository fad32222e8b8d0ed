/*
 * Drives FirestorePlugin and TaskRunnable's aggregation path against in-memory FirestoreBackend
 * data. It checks aggregate values, the aliases an aggregation request carries and how it fails,
 * pipeline stages, and named queries. Before each test a FirebaseFirestore over cities() is
 * registered under the client's app name, so plugin calls given [client] reach it. Each answer is
 * awaited by idling the main looper.
 */
package host

import app.dispatch.TaskRunnable
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import firestore.AggregateField
import firestore.AggregateResult
import firestore.AggregateSource
import firestore.AggregateType.AVERAGE
import firestore.AggregateType.COUNT
import firestore.AggregateType.SUM
import firestore.DocumentData
import firestore.FirestoreClient
import firestore.FirestorePlugin
import firestore.PipelineResult
import firestore.QueryParams
import firestoreapi.AggregationSpec
import firestoreapi.AverageAggregation
import firestoreapi.CountAggregation
import firestoreapi.ErrorCode
import firestoreapi.FirebaseErrorException
import firestoreapi.FirebaseFirestore
import firestoreapi.SumAggregation
import firestorecore.StorageTask
import firestorecore.StorageTaskState
import io.grpc.MethodDescriptor
import lists.AggregateList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import proto.ProtoMessage
import proto.RunAggregationResponseProto
import proto.RunQueryRequestProto
import remote.FirestoreBackend

@RunWith(RobolectricTestRunner::class)
class FirestoreTest {
    /**
     * big-cities names the cities collection, whose three documents hold populations 300, 100 and
     * 200.
     */
    private val firestore = FirebaseFirestore(cities(), "demo", mapOf("big-cities" to "cities"))
    private val client = FirestoreClient("firestore-test")

    @Before
    fun register() {
        // The registry is shared, so each test overwrites the entry with its own fresh instance.
        FirestorePlugin.firestoreInstances[client.appName] = firestore
    }

    @Test
    fun aggregateQueryCountsSumsAndAveragesOnTheServer() {
        val result = Outcome<MutableList<AggregateResult?>?>()
        val fields = listOf(AggregateField(COUNT), AggregateField(SUM, "population"), AggregateField(AVERAGE, "population"))
        FirestorePlugin.aggregateQuery(firestore.collection("cities"), AggregateSource.SERVER, fields, result)
        // Only the cities documents count, not towns/x: count 3, sum 300 + 100 + 200 = 600,
        // average 600 / 3 = 200.
        val expected = listOf(AggregateResult(COUNT, null, 3.0), AggregateResult(SUM, "population", 600.0), AggregateResult(AVERAGE, "population", 200.0))
        assertEquals(expected, result.await())
    }

    /** Runs TaskRunnable's default branch as AggregateQuery.get does, and waits for its task. */
    private fun aggregate(firestore: FirebaseFirestore, vararg specs: AggregationSpec): Task<Any?> {
        val tcs = TaskCompletionSource<Any?>()
        // run() is called on the test thread rather than on the firestore queue's executor, so
        // anything it throws reaches the caller.
        TaskRunnable(StorageTask(firestore), StorageTaskState(firestore.collection("cities")), AggregateList(specs.toList()), tcs, 9).run()
        return tcs.task.awaitMain()
    }

    @Test
    fun aggregationSendsEachAliasOnceAndFailsWhatItCannotRun() {
        val sent = ArrayList<String>()
        val backend = object : FirestoreBackend(mapOf("cities/a" to mapOf("x" to 2L, "y" to 4L), "cities/b" to mapOf("x" to 3L, "y" to 8L))) {
            // Wraps each opened call so the aliases of every request's aggregations are recorded
            // before the request is passed on.
            override fun open(method: MethodDescriptor<RunQueryRequestProto, RunAggregationResponseProto>) = super.open(method).let { call ->
                { request: ProtoMessage -> sent += (request as RunQueryRequestProto).structuredAggregationQuery!!.aggregations.map { it.alias }; call(request) }
            }
        }
        val firestore = FirebaseFirestore(backend, "demo")
        // The repeated SumAggregation of x shares the alias sum_x, so only two aggregations are
        // expected in the request.
        val task = aggregate(firestore, SumAggregation(listOf("x"), "sum"), AverageAggregation(listOf("y"), "average"), SumAggregation(listOf("x"), "sum"))
        assertEquals(listOf("aggregate_1", "aggregate_2"), sent)
        // Results are keyed by spec alias: sum_x = 2 + 3 = 5, average_y = (4 + 8) / 2 = 6.
        assertEquals(mapOf("sum_x" to 5.0, "average_y" to 6.0), task.result)

        val unsupported = object : AggregationSpec(listOf("x"), "min") {}
        // A spec that is not count, sum or average is expected to throw from run() instead of
        // failing the task.
        assertEquals("Unsupported aggregation", assertThrows(RuntimeException::class.java) { aggregate(firestore, unsupported) }.message)

        // With the network off, the task is expected to fail with UNAVAILABLE rather than throw.
        firestore.settings.networkEnabled = false
        val failure = aggregate(firestore, CountAggregation()).exception as FirebaseErrorException
        assertEquals(ErrorCode.UNAVAILABLE to "Failed to get result from server.", failure.code to failure.message)
    }

    private fun pipeline(vararg stages: Map<String, Any?>) =
        Outcome<PipelineResult?>().also { FirestorePlugin.executePipeline(client, stages.toList(), null, it) }.await()

    @Test
    fun executePipelineReadsTheCollectionUpToTheLimit() {
        // A limit of 2 after the collection stage should keep la and ny, the first two cities by
        // path.
        val result = pipeline(mapOf("stage" to "collection", "args" to mapOf("path" to "cities")), mapOf("stage" to "limit", "args" to mapOf("limit" to 2L)))
        // Both times of each document are expected to equal the backend's createTime, in
        // milliseconds.
        val created = firestore.backend.createTime.toDate().time
        val expected = listOf(
            DocumentData("cities/la", created, created, mapOf("population" to 300L)),
            DocumentData("cities/ny", created, created, mapOf("population" to 200L)),
        )
        assertEquals(expected, (result as PipelineResult).results)
        assertNotNull(result.executionTime)
    }

    @Test
    fun executePipelineFailsOnAnUnknownStage() {
        // An unknown stage is expected back through error as an IllegalArgumentException.
        assertTrue(pipeline(mapOf("stage" to "sparkle", "args" to mapOf<String, Any?>())) is IllegalArgumentException)
    }

    @Test
    fun namedQueryGetReadsTheLoadedQueryOrSaysItIsMissing() {
        val found = Outcome<Any?>().also { FirestorePlugin.namedQueryGet(client, "big-cities", QueryParams(), it) }.await()
        val expected = listOf("cities/la" to 300L, "cities/ny" to 200L, "cities/sf" to 100L)
            .map { (path, population) -> mapOf("path" to path, "data" to mapOf("population" to population)) }
        assertEquals(expected, found)

        // A name that has not been loaded is expected to fail with a NullPointerException carrying
        // the loadBundle hint.
        val missing = Outcome<Any?>().also { FirestorePlugin.namedQueryGet(client, "nope", QueryParams(), it) }.await()
        assertEquals(
            "Named query has not been found. Please check it has been loaded properly via loadBundle().",
            (missing as NullPointerException).message,
        )
    }
}
