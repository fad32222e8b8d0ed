/*
 * Checks three channel paths end to end on one BinaryMessenger. A WebView event reaches a
 * Dart-side handler as instance identifiers. The renderer initializer answers once per
 * RendererState and then warms up. An info-window tap gets its Dart answers back as success or as
 * a ChannelError.
 */
package host

import android.os.Message
import android.webkit.WebView
import app.maps.ChannelError
import app.maps.MarkerInfoWindowApi
import app.maps.RendererType
import channel.BinaryMessenger
import codecs.CodecAccess
import messaging.BasicMessageChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import renderer.RendererState
import webview.ProxyApiRegistrar
import webview.WebViewClientApi
import webview.WebViewClientHost

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val maps = "dev.flutter.pigeon.google_maps_flutter_android."

    @Test
    fun webViewEventReachesDartAsIdentifiersOnlyFromAHeldHost() {
        val received = ArrayList<Any?>()
        BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission", dartCodec, null, 1)
            .setMessageHandler { args, reply ->
                received += args
                reply.f(listOf<Any?>())
            }
        val registrar = ProxyApiRegistrar(messenger)
        val host = WebViewClientHost(WebViewClientApi(registrar))
        registrar.instanceManager.addHostCreatedInstance(host)
        val webView = WebView(context)
        host.onFormResubmission(webView, Message.obtain(), Message.obtain())
        WebViewClientHost(WebViewClientApi(registrar)).onFormResubmission(webView, Message.obtain(), Message.obtain())
        idleUntil { true }
        // The held host is 0, and the view and the two messages get 1, 2 and 3 as the codec writes
        // them. The unadded host's event adds no second list.
        assertEquals(listOf(listOf(0L, 1L, 2L, 3L)), received)
    }

    private fun dart(channel: String, message: Any?): Any? {
        // The value stays no answer unless the reply is delivered before send returns.
        var answer: Any? = "no answer"
        BasicMessageChannel(messenger, maps + channel, CodecAccess.codec(), null, 1).send(message) { answer = it }
        return answer
    }

    @Test
    fun rendererInitializesOnceWithThePreferredRendererAndWarmsUp() {
        val initialize = "MapsInitializerApi.initializeWithPreferredRenderer"
        RendererState(context, messenger)
        assertEquals(listOf(RendererType.LEGACY), dart(initialize, listOf(RendererType.LEGACY)))
        // A ChannelError reply: its code, its message and null details.
        val again = listOf("Renderer already initialized", "Renderer initialization called multiple times", null)
        assertEquals(again, dart(initialize, listOf(RendererType.LATEST)))
        // A fresh state starts with initialized false, so a new request is honored.
        RendererState(context, messenger)
        assertEquals(listOf(RendererType.LATEST), dart(initialize, listOf(null)))
        assertEquals(listOf(null), dart("MapsInitializerApi.warmup", null))
        RendererState(null, messenger)
        // The first element is the exception's simple class name, here from the cast of a null
        // context in prepare.
        assertEquals("NullPointerException", (dart("MapsInitializerApi.warmup", null) as List<*>)[0])
    }

    @Test
    fun infoWindowTapReachesDartAndHandsBackItsAnswer() {
        val channel = maps + "MapsCallbackApi.onInfoWindowTap"
        val got = ArrayList<Any?>()
        // Handlers exist only for the bare channel and for suffix a; suffix b stays unanswered.
        for ((name, answer) in listOf(channel to listOf(), "$channel.a" to listOf("bad", "msg", "det"))) {
            BasicMessageChannel(messenger, name, CodecAccess.codec(), null, 1).setMessageHandler { args, reply ->
                got += args
                reply.f(answer)
            }
        }
        val results = ArrayList<Result<Unit>>()
        for (suffix in listOf("", "a", "b")) MarkerInfoWindowApi(messenger, suffix).notifyInfoWindowTap("m1") { results += it }
        // Both answered channels saw the marker id m1.
        assertEquals(listOf(listOf("m1"), listOf("m1")), got)
        assertTrue(results[0].isSuccess)
        // Results arrive in suffix order: the empty suffix succeeds, a fails with the Dart error,
        // and b fails with the unreachable-channel error.
        val (bad, none) = results.drop(1).map { it.exceptionOrNull() as ChannelError }
        assertEquals(listOf("bad", "msg", "det"), listOf(bad.code, bad.message, bad.details))
        val unreachable = "Unable to establish connection on channel: '$channel.b'."
        assertEquals(listOf("channel-error", unreachable, ""), listOf(none.code, none.message, none.details))
    }
}
