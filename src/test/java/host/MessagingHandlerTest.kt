/*
 * Checks MessagingHandler in three roles: as a mapper from a cursor row to BundleMetadata or
 * NamedQuery, as a success continuation that subscribes or unsubscribes a topic, and as a
 * continuation that checks how an id ends. It also checks that TaskRunnable hands an error to an
 * ErrorHandler. Rows come from an in-memory SQLite database that each test instance opens anew.
 */
package host

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.dispatch.TaskRunnable
import app.maps.MessagingHandler
import bundle.BundleMetadata
import bundle.BundledQuery
import bundle.NamedQuery
import callbacks.ErrorHandler
import com.google.android.gms.tasks.Tasks
import core.Target
import firebaseapp.Timestamp
import messaging.TopicServer
import messaging.TopicSubscriber
import model.SnapshotVersion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class MessagingHandlerTest {
    private val db = SQLiteDatabase.create(null)

    private fun namedQueryRow(blob: ByteArray): Cursor {
        db.execSQL("CREATE TABLE IF NOT EXISTS named_queries (read_time_seconds INTEGER, read_time_nanos INTEGER, bundled_query_proto BLOB)")
        // Emptying the table leaves one row, so the cursor moved to first reads the row just
        // inserted.
        db.execSQL("DELETE FROM named_queries")
        db.execSQL("INSERT INTO named_queries VALUES (?, ?, ?)", arrayOf<Any>(1700000100L, 7, blob))
        return db.rawQuery("SELECT * FROM named_queries", null).apply { moveToFirst() }
    }

    @Test
    fun applyMapsBundleRows() {
        db.execSQL("CREATE TABLE bundles (schema_version INTEGER, create_time_seconds INTEGER, create_time_nanos INTEGER, total_documents INTEGER, total_bytes INTEGER)")
        db.execSQL("INSERT INTO bundles VALUES (?, ?, ?, ?, ?)", arrayOf<Any>(1, 1700000000L, 5, 3, 640L))
        val bundle = db.rawQuery("SELECT * FROM bundles", null).apply { moveToFirst() }
        // Seconds 1700000000 and nanos 5 are expected as Timestamp(5, 1700000000), nanoseconds
        // first; the bundle id comes from the handler, not from the row.
        assertEquals(BundleMetadata("b1", 1, SnapshotVersion(Timestamp(5, 1700000000)), 3, 640), MessagingHandler("b1", 17).apply(bundle))

        val readTime = SnapshotVersion(Timestamp(7, 1700000100))
        // A stored limit type of 1 is expected as limit type 2, and a stored 0 as 1, each with the
        // read time 1700000100 s, 7 ns.
        assertEquals(NamedQuery("q", BundledQuery(Target("cities"), 2), readTime), MessagingHandler("q", 0).apply(namedQueryRow(bundledQuery(1))))
        assertEquals(NamedQuery("q", BundledQuery(Target("cities"), 1), readTime), MessagingHandler("q", 0).apply(namedQueryRow(bundledQuery(0))))
        val error = assertThrows(AssertionError::class.java) { MessagingHandler("q", 0).apply(namedQueryRow(byteArrayOf(10, 5, 1))) }
        assertTrue(error.message!!.startsWith("INTERNAL ASSERTION FAILED: NamedQuery failed to parse: "))
        // A null cursor is expected to give null in both mappings.
        assertNull(MessagingHandler("b1", 17).apply(null))
        assertNull(MessagingHandler("q", 0).apply(null))
    }

    @Test
    fun thenSubscribesAndUnsubscribesThroughTheTopicServer() {
        val server = TopicServer()
        val subscriber = Tasks.forResult<Any?>(TopicSubscriber(server))
        // Topics are read only after awaitMain has seen the task finish; the handler built with 14
        // is expected to take news back off.
        assertTrue(subscriber.onSuccessTask(MessagingHandler("news", 0)).awaitMain().isSuccessful)
        assertEquals(setOf("news"), server.topics)
        assertTrue(subscriber.onSuccessTask(MessagingHandler("news", 14)).awaitMain().isSuccessful)
        assertEquals(setOf<String>(), server.topics)
    }

    @Test
    fun thenAcceptsOnlyAnIdEndingWithTheName() {
        val handler = MessagingHandler("news", 0)
        assertEquals("news", handler.then(Tasks.forResult("fid-news")))
        // Ids that do not end with news are expected to fail with the FID message.
        for (id in listOf("fid-sport", "")) {
            val error = assertThrows(ExecutionException::class.java) { handler.then(Tasks.forResult(id)) }
            assertEquals("Unexpected Error: FID NOT matching!", error.cause!!.message)
        }
        val failure = IllegalStateException("no id")
        // A failed id task should surface as an ExecutionException wrapping that same exception.
        assertSame(failure, assertThrows(ExecutionException::class.java) { handler.then(Tasks.forException<String>(failure)) }.cause)
    }

    @Test
    fun errorCallbackGetsTheExceptionThenCodeAndMessage() {
        val error = IllegalStateException("disk full")
        var got: List<Any?>? = null
        // The exception is passed after the code and message here, yet the handler is expected to
        // receive it first.
        TaskRunnable(ErrorHandler { e, code, message -> got = listOf(e, code, message) }, "code", "message", error, 0).run()
        assertEquals(listOf(error, "code", "message"), got)
    }
}
