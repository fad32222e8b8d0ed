/*
 * Maps an integer preference to a Maps SDK renderer and starts SDK initialization with the given
 * callback.
 */
package helpers

import android.content.Context
import maps.MapsInitializer

object Helpers {
    /** Asks the Maps SDK for [preferred]: 0 no preference, 1 the latest renderer, 2 the legacy one. */
    fun initializeRenderer(context: Context, preferred: Int, callback: MapsInitializer.OnMapsSdkInitializedCallback) {
        // Any number other than 1 or 2, such as 3, passes null, the same as 0.
        val renderer = when (preferred) {
            1 -> MapsInitializer.Renderer.LATEST
            2 -> MapsInitializer.Renderer.LEGACY
            else -> null
        }
        MapsInitializer.initialize(context, renderer, callback)
    }
}
