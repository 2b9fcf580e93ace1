/*
 * One keychain attribute made of a tag, a byte length and a data pointer. The no-argument
 * constructor allocates new memory, and the other maps memory that already exists.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure
import kotlin.jvm.JvmField

@Structure.FieldOrder("tag", "length", "data")
internal class SecKeychainAttribute : Structure, Structure.ByReference {
    @JvmField var tag: Int = 0
    @JvmField var length: Int = 0
    @JvmField var data: Pointer? = null

    constructor(p: Pointer) : super(p)
    constructor() : super()
}
