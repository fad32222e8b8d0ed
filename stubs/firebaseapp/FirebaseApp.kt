// Stand-in for the Firebase core SDK: apps kept by name, their options, and Timestamp.
package firebaseapp

import android.content.Context
import java.util.Date

class FirebaseApp private constructor(@JvmField val name: String, @JvmField val options: FirebaseOptions) {
    companion object {
        private val apps = HashMap<String, FirebaseApp>()

        fun initializeApp(context: Context, name: String?, options: FirebaseOptions): FirebaseApp = synchronized(apps) {
            val key = name?.trim() ?: "[DEFAULT]"
            check(key !in apps) { "FirebaseApp name $key already exists!" }
            FirebaseApp(key, options).also { apps[key] = it }
        }
    }
}

data class FirebaseOptions(
    val appId: String?,
    val apiKey: String?,
    val databaseUrl: String?,
    val trackingId: String?,
    val messagingSenderId: String?,
    val storageBucket: String?,
    val measurementId: String?,
    val projectId: String?,
)

/**
 * Nanoseconds come first and go unchecked; Firebase's Timestamp takes seconds first and rejects
 * nanoseconds outside 0 to 999,999,999.
 */
data class Timestamp(val nanoseconds: Int, val seconds: Long) {
    fun toDate() = Date(seconds * 1000 + nanoseconds / 1_000_000)

    companion object {
        fun now() = System.currentTimeMillis().let { Timestamp((it % 1000 * 1_000_000).toInt(), it / 1000) }
    }
}
