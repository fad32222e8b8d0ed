/*
 * Reports a failure to a plugin Result. An ExecutionException whose cause is an IOException is
 * reported as the IOException.
 */
package util

import plugin.Result
import java.util.concurrent.ExecutionException

object ResultErrors {
    /** Hands [e] to [result], unwrapped when it is an ExecutionException with a cause. */
    fun <T> sendError(result: Result<T>, e: Exception) = result.error(if (e is ExecutionException) e.cause ?: e else e)
}
