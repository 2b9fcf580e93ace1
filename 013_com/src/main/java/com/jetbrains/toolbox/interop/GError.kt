/*
 * Views native memory at a pointer as an error record of domain, code and message, in that order.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure
import kotlin.jvm.JvmField

@Structure.FieldOrder("domain", "code", "message")
internal class GError(p: Pointer) : Structure(p) {
    @JvmField var domain: Int? = null
    @JvmField var code: Int? = null
    @JvmField var message: String? = null
}
