/*
 * JNA structure passed by value, holding two wide strings, target then description, and read from
 * its native memory on construction.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Structure
import com.sun.jna.WString
import kotlin.jvm.JvmField

@Structure.FieldOrder("target", "description")
class LnkInfo : Structure(), Structure.ByValue {
    @JvmField
    var target: WString? = null

    @JvmField
    var description: WString? = null
    init {
        read()
    }
}
