/*
 * Turns a code, a message and details into a failed Result that holds a ChannelError.
 */
package errors

import app.maps.ChannelError
import results.Failures

object ErrorResults {
    fun create(code: String, message: String?, details: Any?) = Failures.create(ChannelError(code, message, details))
}
