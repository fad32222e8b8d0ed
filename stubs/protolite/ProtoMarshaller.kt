// Stand-in for gRPC's protobuf-lite marshaller. The stand-in messages go over the loopback with
// Java serialization, not the protobuf wire format.
package protolite

import io.grpc.MethodDescriptor
import proto.ProtoMessage
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class ProtoMarshaller<T : ProtoMessage>(private val defaultInstance: T) : MethodDescriptor.Marshaller<T> {
    override fun stream(value: T): InputStream {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        return bytes.toByteArray().inputStream()
    }

    override fun parse(stream: InputStream): T = defaultInstance.javaClass.cast(ObjectInputStream(stream).use { it.readObject() })
}
