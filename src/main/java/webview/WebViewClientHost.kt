/*
 * Forwards four WebViewClient callbacks to the Dart side. Each callback posts a TaskRunnable to
 * the main looper with the view, its two arguments and a kind from 5 to 8. Objects sent over the
 * channel are written by WebViewCodec as identifiers from the registrar's InstanceManager, which
 * numbers each object the first time it meets it. ReplyCallback picks the Dart channel from a kind
 * and reads the answer through ResultMapper.
 */
package webview

import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.dispatch.TaskRunnable
import channel.BinaryMessenger
import channel.Reply
import messaging.StandardMessageCodec
import replies.ResultMapper
import java.io.ByteArrayOutputStream
import java.util.IdentityHashMap

/** The app's WebViewClient: tells the Dart side of each event, on the main thread. */
class WebViewClientHost(@JvmField val api: WebViewClientApi) : WebViewClient() {
    private fun send(view: WebView, a: Any, b: Any, kind: Int) {
        // Each event gets a new Handler, but all of them post to the main looper, so events run
        // there in the order they were sent.
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, view, a, b, kind))
    }

    override fun onFormResubmission(view: WebView, dontResend: Message, resend: Message) = send(view, dontResend, resend, 5)

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) = send(view, handler, error, 6)

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) = send(view, request, error, 7)

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) =
        send(view, request, errorResponse, 8)
}

class WebViewClientApi(@JvmField val registrar: ProxyApiRegistrar)

class ProxyApiRegistrar(@JvmField val messenger: BinaryMessenger) {
    @JvmField val instanceManager = InstanceManager()
    /**
     * Built on the first getCodec call, and shares the registrar's instanceManager.
     */
    private val codec by lazy { WebViewCodec(instanceManager) }

    fun getCodec(): StandardMessageCodec = codec
}

/** The Android objects that the Dart side knows, by identifier. */
class InstanceManager {
    /**
     * Keys compare by identity, so two equal but distinct objects get separate identifiers.
     */
    private val identifiers = IdentityHashMap<Any, Long>()

    /**
     * Both methods lock the manager. A new identifier is the map's current size, so the first
     * object gets 0, the next 1, and so on.
     */
    @Synchronized
    fun containsInstance(instance: Any?) = identifiers.containsKey(instance)

    /** The identifier of [instance], which is added under a new one if it isn't held yet. */
    @Synchronized
    fun addHostCreatedInstance(instance: Any): Long = identifiers.getOrPut(instance) { identifiers.size.toLong() }
}

/** Writes an Android object as its InstanceManager identifier. */
class WebViewCodec(private val instanceManager: InstanceManager) : StandardMessageCodec() {
    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        // Nulls, booleans, numbers, strings, lists and maps use the standard encoding. Any other
        // object is written as tag 128 followed by its identifier, and is registered on the way if
        // it is new.
        if (value == null || value is Boolean || value is Number || value is String || value is List<*> || value is Map<*, *>) {
            return super.writeValue(stream, value)
        }
        stream.write(128)
        super.writeValue(stream, instanceManager.addHostCreatedInstance(value))
    }
}

/** The Dart side's answer to a WebViewClient event; [kind] tells the event's channel. */
class ReplyCallback(callback: (Result<Unit>) -> Unit, kind: Int) : Reply by ResultMapper(
    kind,
    callback,
    "dev.flutter.pigeon.webview_flutter_android.WebViewClient." + when (kind) {
        /**
         * Kind 22 maps to onFormResubmission, 23 to onReceivedSslError and 19 to
         * onReceivedRequestError; any other kind, such as 20, maps to onReceivedHttpError.
         */
        22 -> "onFormResubmission"
        23 -> "onReceivedSslError"
        19 -> "onReceivedRequestError"
        else -> "onReceivedHttpError"
    },
)
