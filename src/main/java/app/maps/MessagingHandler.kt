/*
 * MessagingHandler acts as a row mapper, a Task continuation and a channel reply handler, and kind
 * picks the branch in the overloaded methods. The row mapper turns a cursor row into
 * BundleMetadata when kind is 17, and into a NamedQuery for any other kind. The first then
 * schedules a topic operation and then starts sync. The reply handler turns an error list or a
 * non-list reply into a ChannelError. The second then checks that a task's string result ends with
 * name.
 */
package app.maps

import android.database.Cursor
import android.support.v4.media.session.a_2
import android.text.TextUtils
import bundle.BundleMetadata
import bundle.BundledQuery
import bundle.NamedQuery
import channel.Reply
import com.google.android.gms.internal.firebase_auth_api.ac_2
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.protobuf.InvalidProtocolBufferException
import core.Target
import messaging.TopicOperation
import messaging.TopicSubscriber
import model.SnapshotVersion
import persistence.Mapper
import proto.BundledQueryProto
import proto.LimitType
import results.Failures
import time.Timestamp
import java.util.concurrent.ExecutionException

public class MessagingHandler(
    @JvmField public val name: String,
    @JvmField public val kind: Int,
) : Reply, Mapper, SuccessContinuation<Any?, Void>, Continuation<String, Any?> {

    public constructor(name: String, kind: Int, ignored: Any?) : this(name, kind)

    override fun apply(obj: Any?): Any? {
        // A null cursor yields null in both branches, so callers must handle a missing row.
        when (this.kind) {
            17 -> {
                // Columns 2 and 1 together form the Timestamp, and columns 0, 3 and 4 supply the
                // other BundleMetadata fields.
                val cursor = obj as Cursor?
                return if (cursor == null) null else BundleMetadata(this.name, cursor.getInt(0), SnapshotVersion(Timestamp(cursor.getInt(2), cursor.getLong(1))), cursor.getInt(3), cursor.getLong(4))
            }
            else -> {
                val cursor = obj as Cursor?
                var namedQuery: NamedQuery? = null
                if (cursor != null) {
                    try {
                        // Column 2 holds the serialized query bytes, and columns 1 and 0 build the
                        // read-time Timestamp below.
                        val bundledQueryProto = BundledQueryProto.parseFrom(cursor.getBlob(2))
                        val limitToFirst = bundledQueryProto.limitType == LimitType.FIRST
                        val target: Target = ac_2.L(bundledQueryProto.parent, bundledQueryProto.structuredQuery)
                        // A FIRST limit type maps to 1, and every other limit type maps to 2.
                        val parsedQuery = BundledQuery(target, if (limitToFirst) 1 else 2)
                        namedQuery = NamedQuery(this.name, parsedQuery, SnapshotVersion(Timestamp(cursor.getInt(1), cursor.getLong(0))))
                    } catch (protoException: InvalidProtocolBufferException) {
                        // The call below does not return normally.
                        a_2.f("NamedQuery failed to parse: %s", protoException)
                        throw NullPointerException()
                    }
                }
                return namedQuery
            }
        }
    }

    override fun then(result: Any?): Task<Void> {
        val subscriber = result as TopicSubscriber
        // Kind 14 queues a "U" operation and any other kind queues "S". The task is created before
        // startSync, so the operation is already queued when sync starts.
        val task = subscriber.scheduleOperation(TopicOperation(if (this.kind == 14) "U" else "S", this.name))
        subscriber.startSync()
        return task
    }

    override fun reply(o: Any?) {
        if (o is List<*>) {
            // A list with zero or one element is ignored. A longer list is read as code, message
            // and details.
            if (o.size > 1) {
                val code = o[0] as String
                val message = o[1] as String
                val details = o[2] as String?
                Failures.create(ChannelError(code, message, details))
            }
        } else {
            // Anything that is not a list, null included, is reported as a channel-error naming
            // this channel.
            Failures.create(ChannelError("channel-error", "Unable to establish connection on channel: '$name'.", ""))
        }
    }

    @Throws(ExecutionException::class)
    override fun then(task: Task<String>): Any? {
        // A failed task is rethrown as an ExecutionException that wraps the task's own exception.
        if (!task.isSuccessful) {
            throw ExecutionException(task.exception)
        } else {
            val fid: String? = task.result
            // With name "abc", an id "xyzabc" returns "abc". A null, empty or non-matching id
            // throws instead.
            if (!TextUtils.isEmpty(fid) && fid!!.endsWith(this.name)) {
                return this.name
            } else {
                throw ExecutionException(IllegalArgumentException("Unexpected Error: FID NOT matching!"))
            }
        }
    }
}
