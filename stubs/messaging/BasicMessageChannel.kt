// Stand-in for the Flutter engine's BasicMessageChannel and StandardMessageCodec. The codec keeps
// the engine's idea (a type byte, then the value) in a simpler layout, for null, Boolean, Int,
// Long, Double, String, List and Map; the plugins' codecs add their own types on top.
package messaging

import channel.BinaryMessenger
import channel.MessageHandler
import channel.Reply
import com.google.android.gms.internal.firebase_auth_api.ab_2
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class BasicMessageChannel(
    @JvmField val messenger: BinaryMessenger,
    @JvmField val name: String,
    @JvmField val codec: StandardMessageCodec,
    taskQueue: Any?,
    kind: Int,
) {
    fun send(message: Any?, reply: Reply?) {
        messenger.send(name, codec.encodeMessage(message)) { reply?.reply(codec.decodeMessage(it)) }
    }

    fun setMessageHandler(handler: MessageHandler?) {
        messenger.setMessageHandler(
            name,
            if (handler == null) null else { message, reply -> handler.onMessage(codec.decodeMessage(message), ab_2(codec, reply)) },
        )
    }
}

open class StandardMessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return ByteBuffer.wrap(stream.toByteArray())
    }

    /**
     * Trailing bytes go unchecked here, unlike Flutter's StandardMessageCodec, which throws when a
     * message holds more than one value.
     */
    fun decodeMessage(message: ByteBuffer?): Any? = message?.let { readValue(it) }

    open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(0)
            is Boolean -> stream.write(if (value) 1 else 2)
            is Int -> write(stream, 3, 4) { it.putInt(value) }
            is Long -> write(stream, 4, 8) { it.putLong(value) }
            is Double -> write(stream, 6, 8) { it.putDouble(value) }
            is String -> value.toByteArray().let { bytes -> write(stream, 7, 4) { it.putInt(bytes.size) }; stream.write(bytes) }
            is List<*> -> { write(stream, 12, 4) { it.putInt(value.size) }; value.forEach { writeValue(stream, it) } }
            is Map<*, *> -> {
                write(stream, 13, 4) { it.putInt(value.size) }
                value.forEach { (k, v) -> writeValue(stream, k); writeValue(stream, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
    }

    private fun write(stream: ByteArrayOutputStream, type: Int, size: Int, fill: (ByteBuffer) -> Unit) {
        stream.write(type)
        stream.write(ByteBuffer.allocate(size).also(fill).array())
    }

    fun readValue(buffer: ByteBuffer): Any? = readValueOfType(buffer.get(), buffer)

    open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt()) {
        0 -> null
        1 -> true
        2 -> false
        3 -> buffer.getInt()
        4 -> buffer.getLong()
        6 -> buffer.getDouble()
        7 -> String(ByteArray(buffer.getInt()).also { buffer.get(it) })
        12 -> List(buffer.getInt()) { readValue(buffer) }
        13 -> (0 until buffer.getInt()).associate { readValue(buffer) to readValue(buffer) }
        else -> throw IllegalArgumentException("Message corrupted: unknown type $type")
    }
}
