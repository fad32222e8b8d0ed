/*
 * Wraps a throwable as a failed Result of Unit.
 */
package results

object Failures {
    fun create(error: Throwable): Result<Unit> = Result.failure(error)
}
