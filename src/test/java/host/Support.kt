/*
 * Waits on Robolectric's main looper for Task completion and plugin results. It also supplies the
 * cities sample data, protobuf bytes for a bundled query, and a codec that reads an extra type
 * byte. idleUntil underlies both Task.awaitMain and Outcome.await.
 */
package host

import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.protobuf.CodedOutputStream
import messaging.StandardMessageCodec
import org.robolectric.Shadows.shadowOf
import plugin.Result
import remote.FirestoreBackend
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** Idles the main looper, where Task listeners and WebView events run, until [done]; at least once. */
fun idleUntil(done: () -> Boolean) {
    // After ten seconds, check throws IllegalStateException rather than letting the test hang.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        // The short sleep gives background executors, such as the firestore queue's thread, time
        // to progress between idles.
        Thread.sleep(5)
    }
}

fun <T> Task<T>.awaitMain(): Task<T> = also { idleUntil { isComplete } }

/** The caller's plugin.Result: keeps the success value or the error. */
class Outcome<T> : Result<T> {
    /**
     * Both fields are volatile because the answer may be set on another thread while await polls.
     * answer is written before answered, so a reader that sees answered also sees the answer.
     */
    @Volatile private var answer: Any? = null
    @Volatile private var answered = false

    override fun success(value: T) {
        answer = value
        answered = true
    }

    override fun error(throwable: Throwable) {
        answer = throwable
        answered = true
    }

    fun await(): Any? {
        idleUntil { answered }
        return answer
    }
}

fun cities() = FirestoreBackend(
    mapOf(
        "cities/la" to mapOf("population" to 300L),
        "cities/sf" to mapOf("population" to 100L),
        "cities/ny" to mapOf("population" to 200L),
        "towns/x" to mapOf("population" to 5L),
    ),
)

/** A protobuf message of String, message (ByteArray) and enum (Int) fields, by field number. */
fun protoMessage(vararg fields: Pair<Int, Any>): ByteArray {
    val bytes = ByteArrayOutputStream()
    val output = CodedOutputStream.newInstance(bytes)
    for ((number, value) in fields) {
        when (value) {
            is String -> output.writeString(number, value)
            is ByteArray -> output.writeByteArray(number, value)
            else -> output.writeEnum(number, value as Int)
        }
    }
    // CodedOutputStream buffers its writes, so without the flush the returned bytes could be
    // incomplete.
    output.flush()
    return bytes.toByteArray()
}

/** A BundledQuery on collection "cities" with [limitType] (0 FIRST, 1 LAST). */
fun bundledQuery(limitType: Int) =
    protoMessage(1 to "projects/p/databases/(default)/documents", 2 to protoMessage(2 to protoMessage(2 to "cities")), 3 to limitType)

/** The Dart side's codec for the WebView channels: it reads an instance as its identifier. */
val dartCodec = object : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer) =
        if (type == 128.toByte()) readValue(buffer) else super.readValueOfType(type, buffer)
}
