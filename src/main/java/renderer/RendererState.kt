/*
 * Answers the Maps initializer channels. Its constructor registers handlers for renderer
 * initialization and for warmup. The Maps SDK later calls onMapsSdkInitialized, which replies to
 * the pending request held in a companion field that every instance shares.
 */
package renderer

import android.content.Context
import app.maps.RendererInitializer
import app.maps.RendererType
import channel.BinaryMessenger
import codecs.CodecAccess
import maps.MapsInitializer
import messaging.BasicMessageChannel

/** The Maps initializer API: registers its handlers on [messenger] and takes the SDK's answer. */
class RendererState(@JvmField val context: Context?, messenger: BinaryMessenger) : MapsInitializer.OnMapsSdkInitializedCallback {
    @JvmField var initialized = false

    init {
        val prefix = "dev.flutter.pigeon.google_maps_flutter_android.MapsInitializerApi."
        BasicMessageChannel(messenger, prefix + "initializeWithPreferredRenderer", CodecAccess.codec(), null, 1)
            .setMessageHandler(RendererInitializer(this, 0))
        BasicMessageChannel(messenger, prefix + "warmup", CodecAccess.codec(), null, 1)
            .setMessageHandler(RendererInitializer(this, 1))
    }

    /**
     * A null context fails the cast with NullPointerException, and the warmup reply then carries
     * that error.
     */
    fun prepare() = MapsInitializer.warmUp(context as Context)

    override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {
        initialized = true
        // The enum names match, so the SDK renderer LEGACY answers RendererType.LEGACY. Clearing
        // the callback keeps a second SDK call from replying twice.
        initCallback?.invoke(Result.success(RendererType.valueOf(renderer.name)))
        initCallback = null
    }

    companion object {
        /** The pending renderer request's reply. */
        @JvmField var initCallback: ((Result<Any?>) -> Unit)? = null
    }
}
