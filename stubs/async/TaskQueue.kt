// Stand-in for the Firestore SDK's AsyncQueue: the executor its work runs on.
package async

import java.util.concurrent.Executor

class TaskQueue(@JvmField val executor: Executor)
