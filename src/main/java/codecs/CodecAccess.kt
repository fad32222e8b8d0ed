/*
 * Returns the value of MarkerInfoWindowApi.codec, the codec that the Maps channels use.
 */
package codecs

import app.maps.MarkerInfoWindowApi

object CodecAccess {
    fun codec() = MarkerInfoWindowApi.codec.value
}
