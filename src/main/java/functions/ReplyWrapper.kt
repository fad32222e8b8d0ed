/*
 * Drops a success; a failed delivery logs one warning, with its throwable, under the WebViewClient
 * tag.
 */
package functions

import android.util.Log

/** The callback of a one-way WebView event: nothing waits for it, so a failure is only logged. */
class ReplyWrapper(@JvmField val kind: Int) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        result.exceptionOrNull()?.let { Log.w("WebViewClient", "Event not delivered", it) }
    }
}
