/*
 * Sends a marker's info-window tap from the native side to the Dart side over a basic message
 * channel. Each call rebuilds the channel name from a fixed prefix and this instance's optional
 * suffix. It then sends the marker id wrapped by a_2.l and passes the reply, together with the
 * caller's callback, to ResultMapper.
 */
package app.maps

import android.support.v4.media.session.a_2
import channel.BinaryMessenger
import codecs.CodecAccess
import factory.CodecFactory
import messaging.BasicMessageChannel
import replies.ResultMapper

public class MarkerInfoWindowApi(
    @JvmField public val binaryMessenger: BinaryMessenger,
    @JvmField public val messageChannelSuffix: String,
) {
    public fun notifyInfoWindowTap(markerIdArg: String, callback: (Result<Unit>) -> Unit) {
        // An empty suffix adds nothing, while a suffix such as "2" becomes ".2", so several map
        // instances can use separate channels.
        val separatedMessageChannelSuffix = if (messageChannelSuffix.length > 0) ".$messageChannelSuffix" else ""
        val channelName: String =
            "dev.flutter.pigeon.google_maps_flutter_android.MapsCallbackApi.onInfoWindowTap$separatedMessageChannelSuffix"
        val codec = CodecAccess.codec()
        BasicMessageChannel(binaryMessenger, channelName, codec, null, 1).send(
            a_2.l(markerIdArg),
            ResultMapper(7, callback, channelName),
        )
    }

    public companion object {
        /** Lazily created codec for the callback channel. */
        @JvmField
        public val codec = lazy(CodecFactory(4))
    }
}
