/*
 * Initializes Firebase apps off the caller's thread and reports them back as plain option records.
 * initializeApp hands its work and a TaskCompletionSource to the shared cached thread pool, then
 * answers the plugin Result once that task completes. appToResult copies an app's options and adds
 * the auth domain recorded for the app's name in a map that all instances share.
 */
package core

import android.content.Context
import app.dispatch.TaskRunnable
import com.google.android.gms.tasks.TaskCompletionSource
import firebaseapp.FirebaseApp
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import plugin.Result
import util.ResultErrors

/** The Firebase core plugin. */
class FirebaseAppInstance(@JvmField val context: Context) {
    fun initializeApp(appName: String, options: FirebaseOptionsData, result: Result<FirebaseAppResult?>) {
        val tcs = TaskCompletionSource<FirebaseAppResult?>()
        FlutterFirebasePlugin.cachedThreadPool.execute(TaskRunnable(this, options, appName, tcs))
        tcs.task.addOnCompleteListener {
            // Failures go through ResultErrors, so an ExecutionException reaches the caller as its
            // cause.
            if (it.isSuccessful) result.success(it.result) else ResultErrors.sendError(result, it.exception!!)
        }
    }

    /**
     * The auth domain comes from authDomains, not from the app's options; a name with no entry
     * gives null.
     */
    fun appToResult(app: FirebaseApp): FirebaseAppResult {
        val options = app.options
        return FirebaseAppResult(
            app.name,
            FirebaseOptionsData(
                options.apiKey, options.appId, options.messagingSenderId, options.projectId, options.databaseUrl,
                options.storageBucket, options.trackingId, options.measurementId, authDomains[app.name],
            ),
        )
    }

    companion object {
        /** App name -> auth domain. */
        @JvmField val authDomains = HashMap<String?, String>()
    }
}

/** The options of a Firebase app as the Dart side sends them. */
data class FirebaseOptionsData(
    val apiKey: String? = null,
    val appId: String? = null,
    val messagingSenderId: String? = null,
    val projectId: String? = null,
    val databaseUrl: String? = null,
    val storageBucket: String? = null,
    val trackingId: String? = null,
    val measurementId: String? = null,
    val authDomain: String? = null,
)

data class FirebaseAppResult(val name: String, val options: FirebaseOptionsData)
