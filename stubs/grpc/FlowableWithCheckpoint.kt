// Stand-in for the Firestore SDK's gRPC call provider: the task of the backend connection and the
// queue that calls are opened on.
package grpc

import async.TaskQueue
import com.google.android.gms.tasks.Task
import remote.ResultKind

class FlowableWithCheckpoint(@JvmField val channelTask: Task<*>, @JvmField val queue: TaskQueue) : ResultKind<Task<Any?>>
