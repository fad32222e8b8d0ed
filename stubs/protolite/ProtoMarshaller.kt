// Stand-in for gRPC's protobuf-lite marshaller. The stand-in messages go over the loopback with
// Java serialization, not the protobuf wire format.
package protolite

import com.google.protobuf.ExtensionRegistryLite
import com.google.protobuf.v_2
import proto.ProtoMessage
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class ProtoMarshaller(private val defaultInstance: ProtoMessage) {
    fun stream(value: ProtoMessage): ByteArray {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        return bytes.toByteArray()
    }

    fun parse(bytes: ByteArray): ProtoMessage = defaultInstance.javaClass.cast(ObjectInputStream(bytes.inputStream()).use { it.readObject() })
}

object MarshallerSupport {
    @JvmField val registry: v_2 = ExtensionRegistryLite.getEmptyRegistry()
}
