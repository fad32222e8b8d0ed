// Stand-in for the Flutter engine's BinaryMessenger and channel callbacks. The messenger is a
// loopback: a message sent on a channel reaches the handler set for that name (in a run, the
// example plays the Dart side by setting handlers); a channel with no handler gets a null reply,
// as on a real engine.
package channel

import com.google.android.gms.internal.firebase_auth_api.ab_2
import java.nio.ByteBuffer

class BinaryMessenger {
    private val handlers = HashMap<String, (ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit>()

    fun setMessageHandler(channel: String, handler: ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, message: ByteBuffer?, reply: ((ByteBuffer?) -> Unit)?) {
        val handler = handlers[channel]
        // The handler runs at once on the sending thread, whereas a Flutter engine replies later,
        // asynchronously.
        if (handler == null) reply?.invoke(null) else handler(message) { reply?.invoke(it) }
    }
}

fun interface Reply {
    fun reply(o: Any?)
}

fun interface MessageHandler {
    fun onMessage(obj: Any?, ab: ab_2)
}
