/*
 * JNA structure holding a count followed by an attribute pointer.
 */
package com.jetbrains.keychain.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("count", "attr")
class SecKeychainAttributeList : Structure() {
  @JvmField var count: Int = 0
  @JvmField var attr: Pointer? = null
}
