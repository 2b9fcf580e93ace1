/*
 * A keychain attribute list header holding an attribute count and a pointer to the attributes, in
 * that field order.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure
import kotlin.jvm.JvmField

@Structure.FieldOrder("count", "attr")
internal class SecKeychainAttributeList : Structure {
    @JvmField var count: Int = 0
    @JvmField var attr: Pointer? = null

    constructor(p: Pointer) : super(p)
    constructor() : super()
}
