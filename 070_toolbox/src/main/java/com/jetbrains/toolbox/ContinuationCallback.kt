package com.jetbrains.toolbox

import c.a.B2
import d.I_
import d.J3
import d.Jb
import java.io.IOException

class ContinuationCallback internal constructor(internal val continuation: B2<J3>) : Jb {

    override fun a(call: I_, response: J3) {
        continuation.a(Result.success(response))
    }

    override fun a(call: I_, e: IOException) {
        // Don't bother with resuming the continuation if it is already cancelled.
        if (continuation.g()) return
        continuation.a(Result.failure(e))
    }
}
