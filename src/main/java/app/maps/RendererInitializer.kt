/*
 * RendererInitializer handles channel messages, and kind selects the branch. Kind 0 takes a
 * renderer request and rejects it if a renderer is already initialized or a request is pending.
 * Otherwise it records the reply callback in the shared static RendererState.initCallback and
 * starts initialization with a numeric preference. Any other kind calls prepare and replies with
 * either a success value or a three-part error list.
 */
package app.maps

import android.content.Context
import android.support.v4.media.session.a_2
import android.util.Log
import callbacks.ReplyAdapter
import channel.MessageHandler
import com.google.android.gms.internal.firebase_auth_api.ab_2
import helpers.Helpers
import renderer.RendererState

public class RendererInitializer(
    @JvmField public val initializer: RendererState,
    @JvmField public val kind: Int,
) : MessageHandler {

    override fun onMessage(obj: Any?, ab: ab_2) {
        when (this.kind) {
            0 -> {
                // The first list element is the requested renderer, which may be null.
                val rendererRequest = (obj as List<*>)[0] as RendererType?
                val initCallback = ReplyAdapter(ab, 21)
                // RendererState.initCallback is static, so a second request is rejected even from
                // another instance while the first is still pending.
                if (this.initializer.initialized || RendererState.initCallback != null) {
                    a_2.e(initCallback, ChannelError("Renderer already initialized", "Renderer initialization called multiple times", null))
                } else {
                    RendererState.initCallback = initCallback
                    // 0 when no renderer was requested, 1 for LATEST and 2 for LEGACY.
                    var preferredRenderer = 0
                    if (rendererRequest != null) {
                        preferredRenderer = when (rendererRequest) {
                            RendererType.LATEST -> 1
                            RendererType.LEGACY -> 2
                        }
                    }
                    // The context is cast to Context, so a non-Context value there fails with a
                    // ClassCastException.
                    Helpers.initializeRenderer(this.initializer.context as Context, preferredRenderer, this.initializer)
                }
            }
            else -> {
                // The prepare call yields a_2.l(null) on success. Any Throwable becomes a code,
                // message and details list instead.
                val args: List<Any?> = try {
                    this.initializer.prepare()
                    a_2.l(null)
                } catch (exception: Throwable) {
                    if (exception is ChannelError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        // For example, an IllegalStateException gets the code
                        // "IllegalStateException", and its stack trace goes into the details.
                        val errorCode = exception.javaClass.simpleName
                        val errorMessage = exception.toString()
                        val errorDetails = "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        listOf(errorCode, errorMessage, errorDetails)
                    }
                }
                // A reply is sent on both paths, so the caller always gets an answer.
                ab.f(args)
            }
        }
    }
}
