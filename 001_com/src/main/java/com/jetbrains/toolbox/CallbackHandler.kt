/*
 * Resumes the held continuation from a two-callback interface: a response is passed through oS.e,
 * and an IOException through oV.a then oS.e.
 */
package com.jetbrains.toolbox

import c.a.B0
import d.I8
import d.I_
import d.J1
import java.io.IOException
import kotlin.oS
import kotlin.oV

class CallbackHandler(
    private val continuation: B0<J1>
) : I_ {
    override fun a(call: I8, e: IOException) {
        // On failure, nothing is resumed when continuation.g() returns true.
        if (continuation.g()) return
        continuation.a(oS.e(oV.a(e)))
    }

    override fun a(call: I8, response: J1) {
        continuation.a(oS.e(response))
    }
}
