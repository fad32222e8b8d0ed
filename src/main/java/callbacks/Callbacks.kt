/*
 * Declares an error listener and an adapter that turns a call's Result into the list a channel
 * reply carries. That list has one element on success and three on failure.
 */
package callbacks

import android.util.Log
import app.maps.ChannelError
import com.google.android.gms.internal.firebase_auth_api.ab_2

/** Receives an error with its code and message; the caller hands it in. */
fun interface ErrorHandler {
    fun onError(exception: Exception?, code: String?, message: String?)
}

/** Answers a channel message with a call's result: [value], or the error as code, message and details. */
class ReplyAdapter(@JvmField val ab: ab_2, @JvmField val kind: Int) : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        val error = result.exceptionOrNull()
        // A ChannelError keeps its own code, message and details. Any other throwable becomes its
        // simple class name, its toString, and its cause and stack trace text, for example
        // IllegalStateException first.
        ab.f(
            when (error) {
                null -> listOf(result.getOrNull())
                is ChannelError -> listOf(error.code, error.message, error.details)
                else -> listOf(error.javaClass.simpleName, error.toString(), "Cause: ${error.cause}, Stacktrace: ${Log.getStackTraceString(error)}")
            },
        )
    }
}
