/*
 * Turns the raw reply of a Dart-side channel into a Result for the caller's callback.
 */
package replies

import channel.Reply
import errors.ErrorResults

/** Hands the Dart side's answer on channel [channelName] to [callback]. */
class ResultMapper(
    @JvmField val kind: Int,
    @JvmField val callback: (Result<Unit>) -> Unit,
    @JvmField val channelName: String,
) : Reply {
    override fun reply(o: Any?) {
        // A list longer than one element is code, message and details; another list is success.
        callback(
            if (o !is List<*>) {
                // Anything other than a list counts as an unreachable channel, with empty details.
                ErrorResults.create("channel-error", "Unable to establish connection on channel: '$channelName'.", "")
            } else if (o.size > 1) {
                // Example: [bad, msg, det] fails with a ChannelError whose code is bad, message
                // msg and details det.
                ErrorResults.create(o[0] as String, o[1] as String, o[2])
            } else {
                Result.success(Unit)
            },
        )
    }
}
