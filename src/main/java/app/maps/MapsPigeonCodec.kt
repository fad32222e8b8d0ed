/*
 * Extends the standard codec so a RendererType travels as tag byte 129 followed by its ordinal as
 * an int. Every other value falls through to the standard encoding.
 */
package app.maps

import messaging.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

enum class RendererType { LATEST, LEGACY }

/** The Maps channels' codec: the standard values and [RendererType]. */
class MapsPigeonCodec : StandardMessageCodec() {
    /**
     * Reading reverses writeValue: LEGACY was written as 129 and then 1, so index 1 of values()
     * gives it back. A null int stays null.
     */
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? =
        if (type == 129.toByte()) (readValue(buffer) as Int?)?.let { RendererType.values()[it] } else super.readValueOfType(type, buffer)

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        if (value !is RendererType) return super.writeValue(stream, value)
        stream.write(129)
        super.writeValue(stream, value.ordinal)
    }
}
