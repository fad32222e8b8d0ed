/*
 * Runs appToResult on a worker thread and settles a task with the outcome.
 */
package plugin

import com.google.android.gms.tasks.TaskCompletionSource
import core.FirebaseAppInstance
import firebaseapp.FirebaseApp

/** Completes [tcs] with the result that [instance] makes of [app]. */
class AppInitRunnable(
    @JvmField val instance: FirebaseAppInstance,
    @JvmField val app: FirebaseApp,
    @JvmField val tcs: TaskCompletionSource<Any?>,
) : Runnable {
    override fun run() {
        // Any Exception becomes the task's failure instead of escaping run on the pool thread.
        try {
            tcs.setResult(instance.appToResult(app))
        } catch (e: Exception) {
            tcs.setException(e)
        }
    }
}
