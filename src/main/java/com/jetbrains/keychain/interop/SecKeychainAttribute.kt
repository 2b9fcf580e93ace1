/*
 * JNA structure holding a tag, a length and a data pointer in that order.
 */
package com.jetbrains.keychain.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * The field order given here sets the native memory layout. Structure.ByReference makes JNA pass
 * it as a pointer.
 */
@Structure.FieldOrder("tag", "length", "data")
class SecKeychainAttribute : Structure(), Structure.ByReference {
  @JvmField var tag: Int = 0
  @JvmField var length: Int = 0
  @JvmField var data: Pointer? = null
}
