/*
 * Runs one of several deferred operations, chosen by kind, on whichever thread executes the
 * runnable. The operations are: reporting an error to an ErrorHandler, initializing a FirebaseApp
 * from option data, running Firestore count, sum and average aggregates, running a pipeline,
 * running a named query, forwarding four WebViewClient callbacks over a message channel, and
 * building and sending a RunAggregationQuery request. Each branch casts target and the three
 * arguments to its own types, so callers must pack the values in that branch's order. Results go
 * to a TaskCompletionSource or a Result callback. Branches that use Tasks.await block the calling
 * thread until the awaited task finishes.
 */
package app.dispatch

import android.net.http.SslError
import android.os.Looper
import android.os.Message
import android.support.v4.media.session.a_2
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import callbacks.ErrorHandler
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.auth.g_2
import com.google.android.gms.internal.firebase_auth_api.ac_2
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.storage.r_2
import com.google.firebase.storage.s_2
import com.google.firebase.storage.u_2
import com.google.protobuf.c0_2
import core.FirebaseAppInstance
import core.FirebaseAppResult
import core.FirebaseOptionsData
import errors.ErrorResults
import firebaseapp.FirebaseApp
import firebaseapp.FirebaseOptions
import firebaseapp.Timestamp
import firestore.AggregateField
import firestore.AggregateResult
import firestore.AggregateSource
import firestore.AggregateType
import firestore.DocumentData
import firestore.FirestoreClient
import firestore.FirestorePlugin
import firestore.PipelineResult
import firestore.QueryParams
import firestoreapi.AggregateQuery
import firestoreapi.AggregateSnapshot
import firestoreapi.AggregationSpec
import firestoreapi.AverageAggregation
import firestoreapi.CountAggregation
import firestoreapi.DocumentReference
import firestoreapi.ErrorCode
import firestoreapi.FieldPaths
import firestoreapi.FirebaseErrorException
import firestoreapi.FirestoreQuery
import firestoreapi.PipelineResultData
import firestoreapi.PipelineSnapshot
import firestoreapi.SumAggregation
import firestorecore.QueryTarget
import firestorecore.StorageTask
import firestorecore.StorageTaskState
import functions.ReplyWrapper
import grpc.FlowableWithCheckpoint
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import io.grpc.MethodDescriptor
import lists.AggregateList
import messaging.BasicMessageChannel
import plugin.AppInitRunnable
import plugin.Result
import proto.AggregationProto
import proto.AverageAggregationProto
import proto.CountAggregationProto
import proto.DocumentResultProto
import proto.FieldReference
import proto.FirestoreMethods
import proto.RunAggregationResponseProto
import proto.RunQueryRequestProto
import proto.StructuredAggregationQuery
import proto.StructuredQueryProto
import proto.SumAggregationProto
import protolite.ProtoMarshaller
import remote.ClientCall
import remote.ClientContext
import remote.ClientSettings
import remote.ResultMapper
import util.ResultErrors
import webview.ReplyCallback
import webview.WebViewClientApi
import webview.WebViewClientHost
import java.util.HashMap
import java.util.HashSet

/**
 * Runnable that performs one of several deferred calls; [kind] selects which one
 * and the remaining fields hold that call's receiver and arguments.
 */
class TaskRunnable(
    @JvmField val target: Any?,
    @JvmField val firstArg: Any?,
    @JvmField val secondArg: Any?,
    @JvmField val thirdArg: Any?,
    @JvmField val kind: Int,
) : Runnable {
    /**
     * The arguments are stored in a different order than the primary constructor's parameters. The
     * app name goes to firstArg and the options go to secondArg, which is the order branch 1 reads
     * them back in.
     */
    constructor(
        firebaseAppInstance: FirebaseAppInstance?,
        firebaseOptionsData: FirebaseOptionsData?,
        appName: String?,
        taskCompletionSource: TaskCompletionSource<*>?,
    ) : this(firebaseAppInstance, appName, firebaseOptionsData, taskCompletionSource, 1)

    /**
     * Kinds 0 through 8 each have their own branch. Any other value, whether negative or above 8,
     * reaches the else branch and is treated as a storage aggregation request. In every branch the
     * casts come before any try block, so a wrong argument type throws ClassCastException out of
     * run instead of reaching the callback.
     */
    override fun run() {
        when (kind) {
            // The exception is read from thirdArg but passed first, followed by firstArg and
            // secondArg as the two strings. A caller that builds kind 0 through the primary
            // constructor must place the values to match this order.
            0 -> {
                (target as ErrorHandler).onError(
                    thirdArg as Exception?,
                    firstArg as String?,
                    secondArg as String?,
                )
            }

            1 -> {
                // These casts sit outside the try, so wrong types escape run and never complete
                // taskCompletionSource. The app name comes from firstArg and the options from
                // secondArg, which matches the swap made by the secondary constructor.
                val firebaseAppInstance: FirebaseAppInstance =
                    target as FirebaseAppInstance
                val firebaseOptionsData: FirebaseOptionsData? =
                    secondArg as FirebaseOptionsData?
                val appName: String? = firstArg as String?
                val taskCompletionSource: TaskCompletionSource<FirebaseAppResult?> =
                    thirdArg as TaskCompletionSource<FirebaseAppResult?>
                // Every exception raised inside this block is handed to setException, so the
                // caller's task completes on the failure path too. This includes the
                // NullPointerException from null option data, the precondition failures and any
                // exception from awaiting the init task.
                try {
                    // A null firebaseOptionsData fails here, before any value is read or any
                    // authDomains entry is written.
                    val apiKey: String? = firebaseOptionsData!!.apiKey
                    // checkNotEmpty rejects both a null and an empty apiKey by throwing with the
                    // given message, and that failure ends in setException. The appId check below
                    // works the same way.
                    Preconditions.checkNotEmpty(apiKey, "ApiKey must be set.")
                    val appId: String? = firebaseOptionsData.appId
                    Preconditions.checkNotEmpty(appId, "ApplicationId must be set.")
                    // The remaining options are optional. They are read without any check and may
                    // each be null when passed on.
                    val databaseUrl: String? = firebaseOptionsData.databaseUrl
                    val messagingSenderId: String? = firebaseOptionsData.messagingSenderId
                    val projectId: String? = firebaseOptionsData.projectId
                    val storageBucket: String? = firebaseOptionsData.storageBucket
                    val trackingId: String? = firebaseOptionsData.trackingId
                    val measurementId: String? = firebaseOptionsData.measurementId
                    // FirebaseOptions takes these values by position: appId comes before apiKey,
                    // and trackingId sits between databaseUrl and messagingSenderId. Because most
                    // values are String?, reordering the arguments would compile and silently swap
                    // the values.
                    val firebaseOptions: FirebaseOptions = FirebaseOptions(
                        appId,
                        apiKey,
                        databaseUrl,
                        trackingId,
                        messagingSenderId,
                        storageBucket,
                        measurementId,
                        projectId,
                    )
                    // Looper.prepare() throws when this thread already has a looper
                    try {
                        Looper.prepare()
                    } catch (ignored: java.lang.Exception) {
                    }
                    // The auth domain is stored under the app name before initialization.
                    // It stays stored even if initializeApp or the init task later fails.
                    val authDomain = firebaseOptionsData.authDomain
                    // A null authDomain leaves any entry already stored under this app name
                    // unchanged rather than removing it.
                    if (authDomain != null) {
                        FirebaseAppInstance.authDomains.put(appName, authDomain)
                    }
                    // The app name is passed as the second argument of initializeApp, the
                    // same value used as the authDomains key.
                    val firebaseApp: FirebaseApp =
                        FirebaseApp.initializeApp(firebaseAppInstance.context, appName, firebaseOptions)
                    // initTaskSource is the handoff between this thread and AppInitRunnable. That
                    // runnable runs on the plugin's cached thread pool, not on this thread, and
                    // receives the new FirebaseApp and this source.
                    val initTaskSource = TaskCompletionSource<Any?>()
                    FlutterFirebasePlugin.cachedThreadPool.execute(
                        AppInitRunnable(
                            firebaseAppInstance,
                            firebaseApp,
                            initTaskSource,
                        )
                    )
                    // This blocks until AppInitRunnable completes initTaskSource.
                    // Tasks.await throws IllegalStateException when called on the main thread. A
                    // failed init task surfaces as an ExecutionException, which is then set on
                    // taskCompletionSource.
                    taskCompletionSource.setResult(
                        Tasks.await(initTaskSource.task) as FirebaseAppResult?
                    )
                } catch (e: java.lang.Exception) {
                    // This also receives exceptions thrown after the authDomains entry and the
                    // FirebaseApp were created, so a failure here does not undo either of them.
                    taskCompletionSource.setException(e)
                }
            }

            2 -> {
                // As in the other branches, these casts run before the try, so a wrong type never
                // reaches sendError.
                val aggregateQuery: AggregateQuery = target as AggregateQuery
                val aggregateSource: AggregateSource? = firstArg as AggregateSource?
                val aggregateFields: List<AggregateField>? = secondArg as List<AggregateField>?
                val result: Result<MutableList<AggregateResult?>?> =
                    thirdArg as Result<MutableList<AggregateResult?>?>
                // Every failure below reaches sendError. That covers the source check, the
                // non-null assertions on the source and the field list, an interrupted or failed
                // query, and a missing sum.
                try {
                    // Only AggregateSource.SERVER is accepted; any other value fails the call
                    // through sendError. A null source fails the same way, via the non-null
                    // assertion.
                    if (aggregateSource!! != AggregateSource.SERVER) {
                        // The rejected value is included in the message, so a null source never
                        // gets this far because the assertion above throws first.
                        throw IllegalArgumentException(
                            "Unknown AggregateSource value: " + aggregateSource
                        )
                    }
                    // The aggregate query runs once and this thread waits for it. Every requested
                    // field is then read from this one snapshot.
                    val aggregateSnapshot: AggregateSnapshot =
                        Tasks.await(
                            aggregateQuery.get()
                        )
                    // The entries collected here are sent in a single success call only after the
                    // loop has finished without throwing.
                    val aggregateResults: ArrayList<AggregateResult?> =
                        java.util.ArrayList<AggregateResult?>()
                    // A null field list throws here and ends in sendError, while an empty list
                    // yields success with an empty list. A type other than the three tested adds
                    // no entry.
                    for (aggregateField in aggregateFields!!) {
                        // Count, sum and average each add one entry, in the order of the input
                        // list.
                        val type: AggregateType = aggregateField.type
                        if (type == AggregateType.COUNT) {
                            val aggregateResult = AggregateResult()
                            aggregateResult.type = AggregateType.COUNT
                            aggregateResult.field = null
                            // A count has no field, so field is set to null and the count is
                            // widened to Double; a count of 42 becomes 42.0.
                            aggregateResult.value = aggregateSnapshot.getCount().toDouble()
                            aggregateResults.add(aggregateResult)
                        } else if (type == AggregateType.SUM) {
                            // The value is looked up with a SumAggregation built from the parsed
                            // field path and the label "sum". The average below is looked up the
                            // same way with "average".
                            val sum: Any? = aggregateSnapshot.getValue(
                                SumAggregation(
                                    FieldPaths.parse(aggregateField.field),
                                    "sum",
                                )
                            )
                            // A missing sum fails the whole call through sendError, rather than
                            // leaving just this entry without a value.
                            if (sum == null) {
                                throw java.lang.NullPointerException()
                            }
                            val aggregateResult = AggregateResult()
                            aggregateResult.type = AggregateType.SUM
                            aggregateResult.field = aggregateField.field
                            // Any Number, integer or floating point, is converted to Double; a
                            // Long sum of 7 becomes 7.0.
                            aggregateResult.value = (sum as Number).toDouble()
                            aggregateResults.add(aggregateResult)
                        } else if (type == AggregateType.AVERAGE) {
                            // Unlike the sum, a null average is not rejected. It is stored as the
                            // entry's value, so callers may receive an AVERAGE entry whose value
                            // is null.
                            val average: Double? = aggregateSnapshot.getAverage(
                                AverageAggregation(
                                    FieldPaths.parse(aggregateField.field),
                                    "average",
                                )
                            )
                            val aggregateResult = AggregateResult()
                            aggregateResult.type = AggregateType.AVERAGE
                            aggregateResult.field = aggregateField.field
                            aggregateResult.value = average
                            aggregateResults.add(aggregateResult)
                        }
                    }
                    // This runs only after every field has been read, so result never receives a
                    // partial list through success.
                    result.success(aggregateResults)
                } catch (e: java.lang.Exception) {
                    ResultErrors.sendError(result, e)
                }
            }

            3 -> {
                // The three arguments are a list of stage maps, an options map and the Result,
                // which is read from thirdArg as in the aggregate branch.
                val firestoreClient: FirestoreClient? = target as FirestoreClient?
                val stages: List<Map<String, Any?>>? = firstArg as List<Map<String, Any?>>?
                val options: Map<String, Any?>? = secondArg as Map<String, Any?>?
                val result: Result<PipelineResult?> = thirdArg as Result<PipelineResult?>
                try {
                    // The snapshot comes from a call given the Firestore instance for
                    // firestoreClient, the raw stages and the options. Any exception raised there
                    // goes to sendError.
                    val pipelineSnapshot: PipelineSnapshot =
                        g_2.u(
                            FirestorePlugin.getFirestore(firestoreClient),
                            stages,
                            options,
                        )
                    val documents: ArrayList<DocumentData?> =
                        java.util.ArrayList<DocumentData?>()
                    // Each result becomes one DocumentData, kept in snapshot order. A missing
                    // reference, createTime or updateTime leaves the path or that time null
                    // instead of failing the call.
                    for (entry: PipelineResultData in pipelineSnapshot.results) {
                        val reference: DocumentReference? = entry.reference
                        val path: String? = if (reference != null) reference.getPath() else null
                        val createTime: Timestamp? = entry.createTime
                        // Each time is converted to a Long through toDate().time, and the
                        // execution time below is converted the same way.
                        val createTimeMillis: Long? = if (createTime != null) createTime.toDate().time else null
                        val updateTime: Timestamp? = entry.updateTime
                        val updateTimeMillis: Long? = if (updateTime != null) updateTime.toDate().time else null
                        // The entry's fields are turned into a plain map by that entry's own
                        // dataWriter.
                        val data = entry.dataWriter.toMap(entry.fields)
                        val documentData = DocumentData()
                        documentData.path = path
                        documentData.createTime = createTimeMillis
                        documentData.updateTime = updateTimeMillis
                        documentData.data = data
                        documents.add(documentData)
                    }
                    val executionTime: Timestamp? = pipelineSnapshot.executionTime
                    val executionTimeMillis: Long? = if (executionTime != null) executionTime.toDate().time else null
                    val pipelineResult = PipelineResult()
                    pipelineResult.results = documents
                    // executionTime is required. A null value throws only after all documents have
                    // been built, and the catch reports it through sendError, so no partial result
                    // ever reaches success.
                    if (executionTimeMillis == null) {
                        throw java.lang.IllegalStateException("Nonnull field \"executionTime\" is null.")
                    }
                    pipelineResult.executionTime = executionTimeMillis
                    result.success(pipelineResult)
                } catch (e: java.lang.Exception) {
                    ResultErrors.sendError(result, e)
                }
            }

            4 -> {
                // This branch packs its arguments differently from the others: the Result is in
                // secondArg and the QueryParams in thirdArg.
                val firestoreClient: FirestoreClient? = target as FirestoreClient?
                val queryName: String? = firstArg as String?
                val result: Result<Any?> = secondArg as Result<Any?>
                val queryParams: QueryParams? = thirdArg as QueryParams?
                try {
                    // Waits for the lookup of a query loaded earlier under queryName. A failed
                    // lookup surfaces from Tasks.await as an exception and is reported through
                    // sendError.
                    val namedQuery: FirestoreQuery? =
                        Tasks.await(
                            FirestorePlugin.getFirestore(firestoreClient).getNamedQuery(queryName)
                        )
                    // A missing named query is reported directly through result.error, with a
                    // NullPointerException carrying the message, and the query is not run.
                    if (namedQuery == null) {
                        result.error(
                            java.lang.NullPointerException("Named query has not been found. Please check it has been loaded properly via loadBundle().")
                        )
                    } else {
                        // queryParams must be non-null here; a null value throws, is caught and
                        // goes to sendError. The query's get is called and awaited with a value
                        // computed from queryParams.source, and its snapshot is combined with a
                        // value computed from serverTimestampBehavior to form the success payload.
                        result.success(
                            a_2.C(
                                Tasks.await(
                                    namedQuery.get(a_2.q(queryParams!!.source))
                                ),
                                a_2.p(queryParams.serverTimestampBehavior),
                            )
                        )
                    }
                } catch (e: java.lang.Exception) {
                    ResultErrors.sendError(result, e)
                }
            }

            5 -> {
                // Branches 5 to 8 share one pattern: check that the host is registered, then send
                // a four-element message on a channel named after the callback. Only the last two
                // arguments and the channel name differ.
                val webViewClientHost: WebViewClientHost = target as WebViewClientHost
                val webView = firstArg as WebView
                val dontResend: Message = secondArg as Message
                val resend: Message = thirdArg as Message
                // The registrar obtained through the host's api provides the instance manager, the
                // messenger and the codec used below.
                val webViewClientApi: WebViewClientApi = webViewClientHost.api
                val reply = ReplyWrapper(25)
                val registrar = webViewClientApi.registrar
                // The callback is forwarded only while the host is still present in the instance
                // manager. When it is absent, an error result is created and nothing is sent on
                // the channel.
                if (!registrar.instanceManager.containsInstance(webViewClientHost)) {
                    ErrorResults.create(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.",
                        "",
                    )
                } else {
                    // The message is a list in fixed order: the host, the WebView, dontResend,
                    // then resend. The receiving side of this channel must decode the same order
                    // with the same codec.
                    BasicMessageChannel(
                        registrar.messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission",
                        registrar.getCodec(),
                        null,
                        1,
                    ).send(
                        listOf(
                            webViewClientHost,
                            webView,
                            dontResend,
                            resend,
                        ),
                        ReplyCallback(reply, 22),
                    )
                }
            }

            6 -> {
                // This branch forwards an SSL error callback, carrying the SslErrorHandler and the
                // SslError.
                val webViewClientHost: WebViewClientHost = target as WebViewClientHost
                val webView = firstArg as WebView
                val sslErrorHandler: SslErrorHandler = secondArg as SslErrorHandler
                val sslError = thirdArg as SslError
                val webViewClientApi: WebViewClientApi = webViewClientHost.api
                val reply = ReplyWrapper(25)
                val registrar = webViewClientApi.registrar
                if (!registrar.instanceManager.containsInstance(webViewClientHost)) {
                    ErrorResults.create(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.",
                        "",
                    )
                } else {
                    // The SslErrorHandler travels in the message as the third entry, ahead of the
                    // SslError.
                    BasicMessageChannel(
                        registrar.messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError",
                        registrar.getCodec(),
                        null,
                        1,
                    ).send(
                        listOf(
                            webViewClientHost,
                            webView,
                            sslErrorHandler,
                            sslError,
                        ),
                        ReplyCallback(reply, 23),
                    )
                }
            }

            7 -> {
                // This branch forwards a request error callback, carrying the failing
                // WebResourceRequest and its WebResourceError.
                val webViewClientHost: WebViewClientHost = target as WebViewClientHost
                val webView = firstArg as WebView
                val webResourceRequest = secondArg as WebResourceRequest
                val webResourceError = thirdArg as WebResourceError
                val webViewClientApi: WebViewClientApi = webViewClientHost.api
                val reply = ReplyWrapper(25)
                val registrar = webViewClientApi.registrar
                if (!registrar.instanceManager.containsInstance(webViewClientHost)) {
                    ErrorResults.create(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.",
                        "",
                    )
                } else {
                    // The request and its error are sent as the last two list entries, in that
                    // order.
                    BasicMessageChannel(
                        registrar.messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError",
                        registrar.getCodec(),
                        null,
                        1,
                    ).send(
                        listOf(
                            webViewClientHost,
                            webView,
                            webResourceRequest,
                            webResourceError,
                        ),
                        ReplyCallback(reply, 19),
                    )
                }
            }

            8 -> {
                // This branch forwards an HTTP error callback, carrying the request and the
                // WebResourceResponse that was received for it.
                val webViewClientHost: WebViewClientHost = target as WebViewClientHost
                val webView = firstArg as WebView
                val webResourceRequest = secondArg as WebResourceRequest
                val webResourceResponse = thirdArg as WebResourceResponse
                val webViewClientApi: WebViewClientApi = webViewClientHost.api
                val reply = ReplyWrapper(25)
                val registrar = webViewClientApi.registrar
                if (!registrar.instanceManager.containsInstance(webViewClientHost)) {
                    ErrorResults.create(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.",
                        "",
                    )
                } else {
                    // The response object is sent as the fourth entry, after the request it
                    // belongs to.
                    BasicMessageChannel(
                        registrar.messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError",
                        registrar.getCodec(),
                        null,
                        1,
                    ).send(
                        listOf(
                            webViewClientHost,
                            webView,
                            webResourceRequest,
                            webResourceResponse,
                        ),
                        ReplyCallback(reply, 12),
                    )
                }
            }

            else -> {
                // Unlike the other branches, this one has no catch, so an exception raised while
                // building the request escapes run.
                val storageTask: StorageTask = target as StorageTask
                val storageTaskState: StorageTaskState = firstArg as StorageTaskState
                // The list is typed only as ArrayList<*>. Each element is cast to AggregationSpec
                // one at a time inside the loop, so a non-spec element throws ClassCastException
                // at its position.
                val aggregationSpecs: java.util.ArrayList<*> = secondArg as AggregateList
                val taskCompletionSource: TaskCompletionSource<Any?> =
                    thirdArg as TaskCompletionSource<Any?>
                // networkEnabled decides between two paths: build and send a request, or fail at
                // once with UNAVAILABLE.
                val clientSettings: ClientSettings = storageTask.client.settings
                val task: Task<*>
                if (clientSettings.networkEnabled) {
                    val clientContext: ClientContext = clientSettings.clientContext
                    val serializer: ac_2 = clientContext.serializer
                    // The target is created from the state's source at most once, under the
                    // state's own lock. Concurrent runs that share this state therefore reuse the
                    // same QueryTarget.
                    val queryTarget: QueryTarget? = synchronized(storageTaskState) {
                        if (storageTaskState.target == null) {
                            storageTaskState.target = storageTaskState.createTarget(storageTaskState.source)
                        }
                        storageTaskState.target
                    }
                    // Both the structured query and the parent path used below are read from
                    // documentResultProto.
                    val documentResultProto: DocumentResultProto = serializer.R(queryTarget)
                    val aliases = HashMap<String, String?>()
                    // The aggregation query starts from the target's structured query. The
                    // aggregations themselves are added in one step after the loop.
                    val aggregationQuery: c0_2 = StructuredAggregationQuery.newBuilder()
                    val structuredQuery: StructuredQueryProto = documentResultProto.getStructuredQuery()
                    aggregationQuery.d()
                    StructuredAggregationQuery.setStructuredQuery(
                        aggregationQuery.b as StructuredAggregationQuery,
                        structuredQuery,
                    )
                    val aggregations: ArrayList<AggregationProto> =
                        java.util.ArrayList<AggregationProto>()
                    val seenAliases = HashSet<String?>()
                    val size: Int = aggregationSpecs.size
                    var aliasNumber: Int = 1
                    var index: Int = 0
                    // index is advanced before the duplicate check, so the continue below always
                    // moves on to the next spec.
                    while (index < size) {
                        val aggregationSpec: AggregationSpec =
                            aggregationSpecs[index] as AggregationSpec
                        index++
                        val alias: String? = aggregationSpec.alias
                        // each alias is aggregated only once
                        if (seenAliases.contains(alias)) {
                            continue
                        }
                        seenAliases.add(alias)
                        // aliasNumber grows only for accepted specs, so the generated names stay
                        // consecutive. For example, aliases a, b, a, c give aggregate_1→a,
                        // aggregate_2→b and aggregate_3→c, and the second a is dropped.
                        val generatedAlias: String = "aggregate_" + aliasNumber
                        // aliases maps each generated aggregate_N name back to the caller's alias.
                        // The request carries only the generated names, and the table is passed to
                        // the ResultMapper at the end.
                        aliases[generatedAlias] = alias
                        val aggregation: c0_2 = AggregationProto.newBuilder()
                        val fieldReferenceBuilder: c0_2 = FieldReference.newBuilder()
                        // A field reference is built for every spec, including count, but only the
                        // sum and average protos attach it.
                        val fieldPath: String? = aggregationSpec.getFieldPath()
                        fieldReferenceBuilder.d()
                        FieldReference.setFieldPath(
                            fieldReferenceBuilder.b as FieldReference,
                            fieldPath,
                        )
                        val fieldReference: FieldReference =
                            fieldReferenceBuilder.b() as FieldReference
                        // A count uses the default, empty count proto and carries no field
                        // reference.
                        if (aggregationSpec is CountAggregation) {
                            val count: CountAggregationProto = CountAggregationProto.getDefaultInstance()
                            aggregation.d()
                            AggregationProto.setCount(
                                aggregation.b as AggregationProto,
                                count,
                            )
                        } else if (aggregationSpec is SumAggregation) {
                            val sumBuilder: c0_2 = SumAggregationProto.newBuilder()
                            sumBuilder.d()
                            SumAggregationProto.setField(
                                sumBuilder.b as SumAggregationProto,
                                fieldReference,
                            )
                            val sum: SumAggregationProto =
                                sumBuilder.b() as SumAggregationProto
                            aggregation.d()
                            AggregationProto.setSum(
                                aggregation.b as AggregationProto,
                                sum,
                            )
                        } else {
                            // Any spec that is not a count, sum or average throws here. With no
                            // catch in this branch, the exception leaves run before any listener
                            // is attached.
                            if (aggregationSpec !is AverageAggregation) {
                                throw java.lang.RuntimeException("Unsupported aggregation")
                            }
                            val averageBuilder: c0_2 = AverageAggregationProto.newBuilder()
                            averageBuilder.d()
                            AverageAggregationProto.setField(
                                averageBuilder.b as AverageAggregationProto,
                                fieldReference,
                            )
                            val average: AverageAggregationProto =
                                averageBuilder.b() as AverageAggregationProto
                            aggregation.d()
                            AggregationProto.setAverage(
                                aggregation.b as AggregationProto,
                                average,
                            )
                        }
                        // Only the generated alias is set on the proto. The caller's alias stays
                        // in the local table and is never sent to the server.
                        aggregation.d()
                        AggregationProto.setAlias(aggregation.b as AggregationProto, generatedAlias)
                        aggregations.add(aggregation.b() as AggregationProto)
                        aliasNumber++
                    }
                    aggregationQuery.d()
                    // All accepted aggregations are added in one call, in the order they were
                    // accepted.
                    StructuredAggregationQuery.addAllAggregations(
                        aggregationQuery.b as StructuredAggregationQuery,
                        aggregations,
                    )
                    val structuredAggregationQuery: StructuredAggregationQuery =
                        aggregationQuery.b() as StructuredAggregationQuery
                    val runQueryRequestProto: c0_2 = RunQueryRequestProto.newBuilder()
                    val parent: String? = documentResultProto.getParent()
                    runQueryRequestProto.d()
                    // The parent path is copied from the same proto that supplied the structured
                    // query, so both refer to one target.
                    RunQueryRequestProto.setParent(
                        runQueryRequestProto.b as RunQueryRequestProto,
                        parent,
                    )
                    runQueryRequestProto.d()
                    RunQueryRequestProto.setStructuredAggregationQuery(
                        runQueryRequestProto.b as RunQueryRequestProto,
                        structuredAggregationQuery,
                    )
                    val clientCall: ClientCall = clientContext.call
                    var runAggregationQueryMethod: MethodDescriptor<RunQueryRequestProto, RunAggregationResponseProto>? =
                        FirestoreMethods.runAggregationQueryMethod
                    // the method descriptor is built lazily once and cached
                    if (runAggregationQueryMethod == null) {
                        // The field is read again under the class lock. If another thread built
                        // the descriptor between the first read and taking the lock, that
                        // descriptor is reused instead of being replaced.
                        synchronized(FirestoreMethods::class.java) {
                            runAggregationQueryMethod =
                                FirestoreMethods.runAggregationQueryMethod
                            if (runAggregationQueryMethod == null) {
                                val methodBuilder: MethodDescriptor.Builder<RunQueryRequestProto, RunAggregationResponseProto> =
                                    MethodDescriptor.newBuilder()
                                // SERVER_STREAMING means one request message and a stream of
                                // response messages. The full method name joins the service and
                                // method names with a slash.
                                methodBuilder.setType(MethodDescriptor.MethodType.SERVER_STREAMING)
                                methodBuilder.setFullMethodName(
                                    MethodDescriptor.generateFullMethodName(
                                        "google.firestore.v1.Firestore",
                                        "RunAggregationQuery",
                                    )
                                )
                                methodBuilder.setSampledToLocalTracing(true)
                                val defaultRequest: RunQueryRequestProto =
                                    RunQueryRequestProto.getDefaultInstance()
                                // The marshallers are built from the default instances of the
                                // request and response message types.
                                methodBuilder.setRequestMarshaller(ProtoMarshaller(defaultRequest))
                                val defaultResponse: RunAggregationResponseProto =
                                    RunAggregationResponseProto.getDefaultInstance()
                                methodBuilder.setResponseMarshaller(ProtoMarshaller(defaultResponse))
                                runAggregationQueryMethod = methodBuilder.build()
                                // The descriptor is stored before the lock is released, so later
                                // runs skip the builder entirely.
                                FirestoreMethods.runAggregationQueryMethod = runAggregationQueryMethod
                            }
                        }
                    }
                    // The request is built only now, after every field above has been set on its
                    // builder.
                    val request: RunQueryRequestProto =
                        runQueryRequestProto.b() as RunQueryRequestProto
                    // callCompletionSource is handed to the completion listener below. Its task is
                    // the one that gets mapped back to the caller's aliases.
                    val callCompletionSource: TaskCompletionSource<Any?> =
                        TaskCompletionSource<Any?>()
                    // The call is chained after channelTask completes, and runs on the provider
                    // queue's executor. Completion is then reported on the call queue's executor
                    // into callCompletionSource.
                    val flowableWithCheckpoint: FlowableWithCheckpoint = clientCall.provider
                    (flowableWithCheckpoint.channelTask as Task<Any?>).continueWithTask(
                        flowableWithCheckpoint.queue.executor,
                        ResultMapper(
                            1,
                            flowableWithCheckpoint,
                            runAggregationQueryMethod,
                        ),
                    ).addOnCompleteListener(
                        clientCall.queue.executor,
                        u_2(
                            clientCall,
                            callCompletionSource,
                            request,
                        ),
                    )
                    // The raw response is mapped on the client queue's executor, using aliases to
                    // turn aggregate_N names back into the caller's aliases.
                    task =
                        callCompletionSource.task.continueWith(
                            clientContext.queue.executor,
                            ResultMapper(0, clientContext, aliases),
                        )
                } else {
                    // With the network disabled, no target is created and no request is built. The
                    // returned task fails at once with an UNAVAILABLE FirebaseErrorException.
                    task =
                        Tasks.forException<Any?>(
                            FirebaseErrorException(
                                "Failed to get result from server.",
                                ErrorCode.UNAVAILABLE,
                            )
                        )
                }
                // Success and failure are both forwarded to taskCompletionSource, so the caller's
                // task completes on either path.
                task.addOnSuccessListener(r_2(1, taskCompletionSource))
                    .addOnFailureListener(s_2(1, taskCompletionSource))
            }
        }
    }
}
