// Stand-in for Firebase Messaging's topic subscriber and for the topic server, which holds the
// subscribed topics.
package messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

/** [op] is "S" to subscribe to [topic], "U" to unsubscribe. */
data class TopicOperation(val op: String, val topic: String)

class TopicServer {
    @JvmField val topics = HashSet<String>()
}

class TopicSubscriber(private val server: TopicServer) {
    private val queue = ArrayDeque<Pair<TopicOperation, TaskCompletionSource<Void>>>()

    /** Queues [operation]; the task completes once a sync has carried it out. */
    @Synchronized
    fun scheduleOperation(operation: TopicOperation): Task<Void> {
        val tcs = TaskCompletionSource<Void>()
        queue.add(operation to tcs)
        return tcs.task
    }

    @Synchronized
    fun startSync() {
        while (queue.isNotEmpty()) {
            val (operation, tcs) = queue.removeFirst()
            if (operation.op == "S") server.topics.add(operation.topic) else server.topics.remove(operation.topic)
            tcs.setResult(null)
        }
    }
}
