// Stand-in for protobuf-lite's message builder under its shipped name: [b] is the message being
// built, d() copies it before a write when it was already built, b() builds it.
package com.google.protobuf

import proto.ProtoMessage

class c0_2(@JvmField var b: ProtoMessage) {
    private var built = false

    fun d() {
        if (built) {
            b = b.clone()
            built = false
        }
    }

    fun b(): ProtoMessage {
        built = true
        return b
    }
}
