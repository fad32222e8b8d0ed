// Stand-ins for the Firestore SDK's task listeners under their shipped names: u_2 sends the request
// once the call is open; r_2 and s_2 hand a success or a failure on to a TaskCompletionSource.
package com.google.firebase.storage

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import proto.ProtoMessage
import remote.ClientCall

class u_2(
    @JvmField val call: ClientCall,
    @JvmField val tcs: TaskCompletionSource<Any?>,
    @JvmField val request: ProtoMessage,
) : OnCompleteListener<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun onComplete(task: Task<Any?>) {
        if (!task.isSuccessful) return tcs.setException(task.exception!!)
        try {
            tcs.setResult((task.result as (ProtoMessage) -> List<ProtoMessage>)(request))
        } catch (e: Exception) {
            tcs.setException(e)
        }
    }
}

class r_2(@JvmField val kind: Int, @JvmField val tcs: TaskCompletionSource<Any?>) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) = tcs.setResult(result)
}

class s_2(@JvmField val kind: Int, @JvmField val tcs: TaskCompletionSource<Any?>) : OnFailureListener {
    override fun onFailure(e: Exception) = tcs.setException(e)
}
