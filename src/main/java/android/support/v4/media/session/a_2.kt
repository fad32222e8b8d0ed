/*
 * Small helpers for generated channel code: they wrap a value in a one-element list, fail a
 * callback, throw an assertion, map nullable names to Source and ServerTimestampBehavior, and turn
 * a query snapshot into path-and-data maps. No helper keeps state between calls.
 */
package android.support.v4.media.session

import firestoreapi.QueryResultSnapshot
import firestoreapi.ServerTimestampBehavior
import firestoreapi.Source
import firestoreapi.UserDataWriter

/** Helpers shared by the plugins' generated code. */
object a_2 {
    fun l(x: Any?): List<Any?> = listOf(x)

    fun e(callback: (Result<Any?>) -> Unit, error: Throwable) = callback(Result.failure(error))

    /** Never returns. */
    fun f(format: String, arg: Any?) {
        // Example: f("bad %s", 3) throws AssertionError with the message INTERNAL ASSERTION
        // FAILED: bad 3.
        throw AssertionError("INTERNAL ASSERTION FAILED: " + String.format(format, arg))
    }

    /** The SDK's Source for a query's source name; null is the default. */
    fun q(source: String?) = if (source == null) Source.DEFAULT else Source.valueOf(source)

    /** The SDK's ServerTimestampBehavior for its name; null is the default. */
    fun p(behavior: String?) = if (behavior == null) ServerTimestampBehavior.NONE else ServerTimestampBehavior.valueOf(behavior)

    /** Each document of [snapshot] as its path and data. */
    fun C(snapshot: QueryResultSnapshot?, behavior: ServerTimestampBehavior): List<Map<String, Any?>> {
        val writer = UserDataWriter(behavior)
        // A null snapshot fails at !! with NullPointerException. One writer, built once per call,
        // converts every document's fields.
        return snapshot!!.documents.map { (path, fields) -> mapOf("path" to path, "data" to writer.toMap(fields)) }
    }
}
