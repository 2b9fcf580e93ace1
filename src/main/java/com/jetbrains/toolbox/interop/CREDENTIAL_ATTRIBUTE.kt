/*
 * Lays out a native credential attribute record for JNA, with fields in the order given to
 * FieldOrder; the nested ByReference subclass is the only instantiable form.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("Keyword", "Flags", "ValueSize", "Value")
abstract class CREDENTIAL_ATTRIBUTE private constructor() : Structure() {
  @JvmField var Keyword: String? = null
  @JvmField var Flags: Int = 0
  @JvmField var ValueSize: Int = 0
  @JvmField var Value: Pointer? = null

  class ByReference : CREDENTIAL_ATTRIBUTE(), Structure.ByReference
}
