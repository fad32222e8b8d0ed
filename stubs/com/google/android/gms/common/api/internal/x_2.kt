// Stand-in for gRPC's MethodDescriptor under its shipped name: what a call runs and how its
// messages are marshalled.
package com.google.android.gms.common.api.internal

import com.google.android.gms.internal.firebase_auth_api.l2_2
import protolite.ProtoMarshaller
import rpc.RpcMethodType

class x_2(
    @JvmField val type: RpcMethodType,
    @JvmField val fullMethodName: String,
    @JvmField val sampled: Boolean,
    @JvmField val requestMarshaller: ProtoMarshaller,
    @JvmField val responseMarshaller: ProtoMarshaller,
) {
    companion object {
        fun c() = l2_2()

        fun b(service: String, method: String) = "$service/$method"
    }
}
