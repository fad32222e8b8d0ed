/*
 * Runs every job once under Robolectric and prints one line per job, with its input and what came
 * back. It plays both ends of the channels on one BinaryMessenger. It registers Dart-side handlers
 * where a job needs an answer and leaves channels without a handler where a job needs an
 * unreachable reply. State such as the registered Firestore, the instance manager and the renderer
 * flags carries over from job to job, so the order of the blocks matters.
 */
package example

import android.database.sqlite.SQLiteDatabase
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.dispatch.TaskRunnable
import app.maps.ChannelError
import app.maps.MarkerInfoWindowApi
import app.maps.MessagingHandler
import app.maps.RendererType
import callbacks.ErrorHandler
import channel.BinaryMessenger
import codecs.CodecAccess
import com.google.android.gms.tasks.Tasks
import core.FirebaseAppInstance
import core.FirebaseOptionsData
import firestore.AggregateField
import firestore.AggregateSource
import firestore.AggregateType.AVERAGE
import firestore.AggregateType.COUNT
import firestore.AggregateType.SUM
import firestore.FirestoreClient
import firestore.FirestorePlugin
import firestore.QueryParams
import firestoreapi.FirebaseFirestore
import host.Outcome
import host.awaitMain
import host.bundledQuery
import host.cities
import host.dartCodec
import host.idleUntil
import messaging.BasicMessageChannel
import messaging.TopicServer
import messaging.TopicSubscriber
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import renderer.RendererState
import webview.ProxyApiRegistrar
import webview.WebViewClientApi
import webview.WebViewClientHost
import java.io.ByteArrayInputStream
import java.lang.reflect.Proxy

/**
 * The host's part: plays the Flutter engine, the Dart side and the plugins' callers, drives each
 * job once through the project's classes and prints what it gave and what came back.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /** Prints a job's line; a stack trace in the output is cut after its first line. */
    private fun show(job: String, input: Any?, output: Any?) {
        val text = output.toString()
        // Only the first line of multi-line output is kept, so "boom", a newline and "at x" prints
        // as "boom ...".
        println("$job | $input -> " + if ('\n' in text) text.substringBefore('\n') + " ..." else text)
    }

    /**
     * A ChannelError failure prints as [code, message, details]; any other Result prints as
     * itself.
     */
    private fun shown(result: kotlin.Result<Any?>): Any? =
        (result.exceptionOrNull() as? ChannelError)?.let { listOf(it.code, it.message, it.details) } ?: result

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val messenger = BinaryMessenger()

        val error = IllegalStateException("disk full")
        val handler = ErrorHandler { e, code, message -> show("error callback (kind 0)", "code, message, $error", "onError($e, $code, $message)") }
        // Kind 0 of TaskRunnable runs directly on this thread with the handler, the code, the
        // message and the error.
        TaskRunnable(handler, "code", "message", error, 0).run()

        val firebase = FirebaseAppInstance(context)
        // App one comes twice, the second time with fewer options, so the output shows what a
        // repeated name answers.
        for ((name, options) in listOf(
            "one" to FirebaseOptionsData("key-1", "1:1:android:a", projectId = "p-one", storageBucket = "one.bucket", authDomain = "one.example"),
            "two" to FirebaseOptionsData("key-2", "2:2:android:b", projectId = "p-two", storageBucket = "two.bucket", authDomain = "two.example"),
            "one" to FirebaseOptionsData("key-1", "1:1:android:a"),
            "three" to FirebaseOptionsData("", "3:3:android:c"),
        )) {
            val result = Outcome<core.FirebaseAppResult?>()
            firebase.initializeApp(name, options, result)
            show("initializeApp (kind 1)", "$name $options", result.await())
        }

        val firestore = FirebaseFirestore(cities(), "demo", mapOf("big-cities" to "cities"))
        // Registered under [DEFAULT] so that getFirestore finds it for client.
        FirestorePlugin.firestoreInstances["[DEFAULT]"] = firestore
        val client = FirestoreClient("[DEFAULT]")
        for ((source, fields) in listOf(
            AggregateSource.SERVER to listOf(AggregateField(COUNT), AggregateField(SUM, "population"), AggregateField(AVERAGE, "population")),
            AggregateSource.SERVER to listOf(AggregateField(SUM, "area"), AggregateField(AVERAGE, "area")),
            null to listOf(AggregateField(COUNT)),
            AggregateSource.SERVER to listOf(AggregateField(COUNT)),
        )) {
            // The network is on for the first three runs and off for the fourth. SERVER with three
            // fields gives true, SERVER with two gives true, a null source gives true, and SERVER
            // with one field gives false.
            firestore.settings.networkEnabled = source == null || fields.size > 1
            val result = Outcome<MutableList<firestore.AggregateResult?>?>()
            FirestorePlugin.aggregateQuery(firestore.collection("cities"), source, fields, result)
            show("aggregateQuery on cities (kinds 2, 9)", "$source $fields network=${firestore.settings.networkEnabled}", result.await())
        }
        // Turned back on so the pipeline and named-query jobs run with the network enabled.
        firestore.settings.networkEnabled = true

        val stage = { name: String, args: Map<String, Any?> -> mapOf("stage" to name, "args" to args) }
        // The first pipeline is collection cities then limit 2, the second reads towns, and the
        // third names a stage that g_2.u has no branch for.
        for (stages in listOf(
            listOf(stage("collection", mapOf("path" to "cities")), stage("limit", mapOf("limit" to 2L))),
            listOf(stage("collection", mapOf("path" to "towns"))),
            listOf(stage("sparkle", mapOf())),
        )) {
            val result = Outcome<firestore.PipelineResult?>()
            FirestorePlugin.executePipeline(client, stages, null, result)
            show("executePipeline (kind 3)", stages, result.await())
        }

        // The first name is in the Firestore's map and comes with explicit source and timestamp
        // names. nope is not in the map, and the third run passes no params at all.
        for ((name, params) in listOf("big-cities" to QueryParams("SERVER", "ESTIMATE"), "nope" to QueryParams(), "big-cities" to null)) {
            val result = Outcome<Any?>()
            FirestorePlugin.namedQueryGet(client, name, params, result)
            show("namedQueryGet (kind 4)", "$name $params", result.await())
        }

        var events = 0
        for (event in listOf("onFormResubmission", "onReceivedSslError", "onReceivedRequestError", "onReceivedHttpError")) {
            // Dart-side handlers on the four names that ReplyCallback builds. Each one counts the
            // event and answers with an empty list, which ResultMapper reads as success.
            BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.$event", dartCodec, null, 1)
                .setMessageHandler { args, reply ->
                    events++
                    show("WebViewClient.$event (kinds 5-8)", "host, webView, a, b", "Dart got $args")
                    reply.f(listOf<Any?>())
                }
        }
        val registrar = ProxyApiRegistrar(messenger)
        val host = WebViewClientHost(WebViewClientApi(registrar))
        // Added first, so the host holds identifier 0 before any event is written.
        registrar.instanceManager.addHostCreatedInstance(host)
        val webView = WebView(context)
        // A dynamic proxy that implements WebResourceRequest and returns null from every method.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> null } as WebResourceRequest
        val requestError = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        }
        val sslError = SslError(SslError.SSL_UNTRUSTED, SslCertificate("a", "b", "c", "d"), "https://example.com")
        val response = WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, ByteArrayInputStream(ByteArray(0)))
        // The held host and a second host that was never added to the instance manager go through
        // the same four events.
        for (client in listOf(host, WebViewClientHost(WebViewClientApi(registrar)))) {
            // Counting from before makes each line report only this host's arrivals.
            val before = events
            client.onFormResubmission(webView, Message.obtain(), Message.obtain())
            client.onReceivedSslError(webView, SslErrorHandler(), sslError)
            client.onReceivedError(webView, request, requestError)
            client.onReceivedHttpError(webView, request, response)
            // send posts to the main looper, so the count is read only after idleUntil.
            idleUntil { true }
            show("WebView events", "host held: ${registrar.instanceManager.containsInstance(client)}", "${events - before} arrived")
        }

        val prefix = "dev.flutter.pigeon.google_maps_flutter_android."
        // Sends a message on a Maps channel with the shared codec and prints whatever reply comes
        // back.
        val dart = { name: String, message: Any? ->
            BasicMessageChannel(messenger, prefix + name, CodecAccess.codec(), null, 1).send(message) { show(name, message, it) }
        }
        // As ChannelsTest asserts, LEGACY answers [LEGACY] and the second request gets an
        // already-initialized error. After a fresh RendererState, a null preference answers
        // [LATEST].
        RendererState(context, messenger)
        dart("MapsInitializerApi.initializeWithPreferredRenderer", listOf(RendererType.LEGACY))
        dart("MapsInitializerApi.initializeWithPreferredRenderer", listOf(RendererType.LATEST))
        RendererState(context, messenger)
        dart("MapsInitializerApi.initializeWithPreferredRenderer", listOf(null))
        dart("MapsInitializerApi.warmup", null)
        // A null context makes the last warmup answer with a NullPointerException.
        RendererState(null, messenger)
        dart("MapsInitializerApi.warmup", null)

        // The empty suffix answers an empty list, suffix a answers a three-element error list, and
        // suffix b has no handler. notifyInfoWindowTap therefore gets success, a ChannelError of
        // bad, msg and det, and a channel-error.
        for ((suffix, answer) in listOf("" to listOf<Any?>(), "a" to listOf("bad", "msg", "det"), "b" to null)) {
            // Example: suffix a gives the channel name ending in
            // MapsCallbackApi.onInfoWindowTap.a.
            val channel = prefix + "MapsCallbackApi.onInfoWindowTap" + if (suffix.isEmpty()) "" else ".$suffix"
            if (answer != null) {
                BasicMessageChannel(messenger, channel, CodecAccess.codec(), null, 1).setMessageHandler { args, reply ->
                    show("Dart side", channel, "got $args")
                    reply.f(answer)
                }
            }
            MarkerInfoWindowApi(messenger, suffix).notifyInfoWindowTap("m1") {
                show("notifyInfoWindowTap", "m1, suffix '$suffix', Dart answers $answer", shown(it))
            }
        }

        // SQLiteDatabase.create(null) opens an in-memory database, which is closed at the end of
        // these jobs.
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE bundles (bundle_id TEXT, schema_version INTEGER, create_time_seconds INTEGER, create_time_nanos INTEGER, total_documents INTEGER, total_bytes INTEGER)")
        db.execSQL("INSERT INTO bundles VALUES (?, ?, ?, ?, ?, ?)", arrayOf<Any>("b1", 1, 1700000000L, 5, 3, 640L))
        db.rawQuery("SELECT schema_version, create_time_seconds, create_time_nanos, total_documents, total_bytes FROM bundles WHERE bundle_id = ?", arrayOf("b1")).use {
            // moveToFirst puts the cursor on the only inserted row.
            it.moveToFirst()
            show("apply (bundles row)", "b1", MessagingHandler("b1", 17).apply(it))
        }
        db.execSQL("CREATE TABLE named_queries (name TEXT, read_time_seconds INTEGER, read_time_nanos INTEGER, bundled_query_proto BLOB)")
        // Three named queries go in one at a time, and each is read back by name. runCatching
        // prints a throw from apply as a failure instead of ending the test.
        for ((name, blob) in listOf("last" to bundledQuery(1), "first" to bundledQuery(0), "broken" to byteArrayOf(10, 5, 1))) {
            db.execSQL("INSERT INTO named_queries VALUES (?, ?, ?, ?)", arrayOf<Any>(name, 1700000100L, 7, blob))
            db.rawQuery("SELECT read_time_seconds, read_time_nanos, bundled_query_proto FROM named_queries WHERE name = ?", arrayOf(name)).use {
                it.moveToFirst()
                show("apply (named_queries row)", name, runCatching { MessagingHandler(name, 0).apply(it) })
            }
        }
        db.close()
        // apply also gets a null cursor, to show its answer for that case.
        show("apply", "null cursor", MessagingHandler("b1", 17).apply(null))

        val topics = TopicServer()
        val subscriber = TopicSubscriber(topics)
        // MessagingHandler news serves as the success continuation of a task holding the
        // subscriber, once as kind 0 and once as kind 14. The line then prints the server's
        // topics.
        for (kind in listOf(0, 14)) {
            val task = Tasks.forResult<Any?>(subscriber).onSuccessTask(MessagingHandler("news", kind)).awaitMain()
            show("then(subscriber)", "news, kind $kind", "done=${task.isSuccessful} server topics=${topics.topics}")
        }

        // Two successful installation-id tasks and one that failed with IllegalStateException go
        // to then; runCatching prints either outcome.
        for (fid in listOf(Tasks.forResult("fid-news"), Tasks.forResult("fid-sport"), Tasks.forException<String>(IllegalStateException("no id")))) {
            show("then(task) installation id", "news, ${fid.exception ?: fid.result}", runCatching { MessagingHandler("news", 0).then(fid) })
        }

        // reply gets a three-element list, an empty list and a string that is not a list.
        for (o in listOf<Any>(listOf("code", "message", "details"), listOf<String>(), "not a list")) {
            show("reply", o, runCatching { MessagingHandler("chan", 0).reply(o) })
        }
    }
}
