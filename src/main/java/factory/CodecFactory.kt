/*
 * Each invoke builds a new MapsPigeonCodec; the kind passed in never changes which codec comes
 * back.
 */
package factory

import app.maps.MapsPigeonCodec
import messaging.StandardMessageCodec

/** Makes a channel codec lazily; kind 4 is the Maps codec. */
class CodecFactory(@JvmField val kind: Int) : () -> StandardMessageCodec {
    override fun invoke(): StandardMessageCodec = MapsPigeonCodec()
}
