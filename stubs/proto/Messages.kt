// Stand-ins for the Firestore protos that the aggregation request, its response and a bundled
// query are made of. Only BundledQueryProto reads the protobuf wire format (a bundle's rows hold
// it); the others are plain objects with the generated code's static setters.
package proto

import com.google.protobuf.CodedInputStream
import com.google.protobuf.c0_2
import io.grpc.MethodDescriptor
import java.io.Serializable

abstract class ProtoMessage : Cloneable, Serializable {
    public override fun clone(): ProtoMessage = super.clone() as ProtoMessage
}

class StructuredQueryProto(val collectionId: String) : ProtoMessage()

class DocumentResultProto(private val parent: String, private val structuredQuery: StructuredQueryProto) {
    fun getParent() = parent

    fun getStructuredQuery() = structuredQuery
}

class FieldReference : ProtoMessage() {
    var fieldPath: String? = null

    companion object {
        fun newBuilder() = c0_2(FieldReference())

        fun setFieldPath(message: FieldReference, value: String?) { message.fieldPath = value }
    }
}

class CountAggregationProto : ProtoMessage() {
    companion object {
        fun getDefaultInstance() = CountAggregationProto()
    }
}

class SumAggregationProto : ProtoMessage() {
    var field: FieldReference? = null

    companion object {
        fun newBuilder() = c0_2(SumAggregationProto())

        fun setField(message: SumAggregationProto, value: FieldReference) { message.field = value }
    }
}

class AverageAggregationProto : ProtoMessage() {
    var field: FieldReference? = null

    companion object {
        fun newBuilder() = c0_2(AverageAggregationProto())

        fun setField(message: AverageAggregationProto, value: FieldReference) { message.field = value }
    }
}

/**
 * Count, sum and average are three separate fields here, so setting one leaves the others set,
 * while in the Firestore proto they form a oneof where setting one clears the rest.
 */
class AggregationProto : ProtoMessage() {
    var count: CountAggregationProto? = null
    var sum: SumAggregationProto? = null
    var average: AverageAggregationProto? = null
    var alias = ""

    companion object {
        fun newBuilder() = c0_2(AggregationProto())

        fun setCount(message: AggregationProto, value: CountAggregationProto) { message.count = value }

        fun setSum(message: AggregationProto, value: SumAggregationProto) { message.sum = value }

        fun setAverage(message: AggregationProto, value: AverageAggregationProto) { message.average = value }

        fun setAlias(message: AggregationProto, value: String) { message.alias = value }
    }
}

class StructuredAggregationQuery : ProtoMessage() {
    var structuredQuery: StructuredQueryProto? = null
    var aggregations: List<AggregationProto> = emptyList()

    companion object {
        fun newBuilder() = c0_2(StructuredAggregationQuery())

        fun setStructuredQuery(message: StructuredAggregationQuery, value: StructuredQueryProto) { message.structuredQuery = value }

        fun addAllAggregations(message: StructuredAggregationQuery, values: List<AggregationProto>) {
            message.aggregations = message.aggregations + values
        }
    }
}

class RunQueryRequestProto : ProtoMessage() {
    var parent = ""
    var structuredAggregationQuery: StructuredAggregationQuery? = null

    companion object {
        fun getDefaultInstance() = RunQueryRequestProto()

        fun newBuilder() = c0_2(RunQueryRequestProto())

        fun setParent(message: RunQueryRequestProto, value: String?) { message.parent = value!! }

        fun setStructuredAggregationQuery(message: RunQueryRequestProto, value: StructuredAggregationQuery) {
            message.structuredAggregationQuery = value
        }
    }
}

/** One response: each aggregate's alias and its value. */
class RunAggregationResponseProto(val result: Map<String, Any?> = emptyMap()) : ProtoMessage() {
    companion object {
        fun getDefaultInstance() = RunAggregationResponseProto()
    }
}

object FirestoreMethods {
    @Volatile @JvmField var runAggregationQueryMethod: MethodDescriptor<RunQueryRequestProto, RunAggregationResponseProto>? = null
}

enum class LimitType { FIRST, LAST }

/** A bundle's query: parent = 1, structured_query = 2 (from = 2, collection_id = 2), limit_type = 3. */
class BundledQueryProto {
    var parent = ""
    var structuredQuery = StructuredQueryProto("")
    var limitType = LimitType.FIRST

    companion object {
        fun parseFrom(bytes: ByteArray?): BundledQueryProto {
            val input = CodedInputStream.newInstance(bytes)
            val proto = BundledQueryProto()
            while (true) {
                val tag = input.readTag()
                when (tag ushr 3) {
                    0 -> return proto
                    1 -> proto.parent = input.readString()
                    // Only the collection id read last from the last from entry is kept, and the
                    // rest of the structured query is dropped, while the SDK's parser keeps the
                    // whole structured query.
                    2 -> proto.structuredQuery = StructuredQueryProto(String(lengthDelimited(lengthDelimited(input.readByteArray(), 2), 2)))
                    // Every enum number but 1 becomes FIRST here, while the SDK's proto3 parser
                    // keeps an unknown number as unrecognized.
                    3 -> proto.limitType = if (input.readEnum() == 1) LimitType.LAST else LimitType.FIRST
                    else -> input.skipField(tag)
                }
            }
        }

        /** The last length-delimited field [number] of a message. */
        private fun lengthDelimited(bytes: ByteArray, number: Int): ByteArray {
            val input = CodedInputStream.newInstance(bytes)
            var value = ByteArray(0)
            while (true) {
                val tag = input.readTag()
                if (tag == 0) return value
                if (tag ushr 3 == number) value = input.readByteArray() else input.skipField(tag)
            }
        }
    }
}
