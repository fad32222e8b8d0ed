// Stand-in for the Maps SDK's initializer. There is no renderer here: it reports the renderer that
// would be in use (the preferred one, else the latest) and keeps the context a warm-up was given.
package maps

import android.content.Context

object MapsInitializer {
    enum class Renderer { LATEST, LEGACY }

    fun interface OnMapsSdkInitializedCallback {
        fun onMapsSdkInitialized(renderer: Renderer)
    }

    @Volatile private var warmContext: Context? = null

    fun initialize(context: Context, preferred: Renderer?, callback: OnMapsSdkInitializedCallback) {
        callback.onMapsSdkInitialized(preferred ?: Renderer.LATEST)
    }

    fun warmUp(context: Context) {
        warmContext = context.applicationContext
    }
}
