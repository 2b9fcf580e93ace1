package com.jetbrains.keychain.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * Used by [CredAdvapi32.CredRead]. Use [CREDENTIAL] to parse the pointed-to Credential object.
 */
@Structure.FieldOrder("credential")
class PCREDENTIAL : Structure() {
  /**
   * CredRead sets this to the address of the CREDENTIAL it returns.
   */
  @Suppress("PropertyName")
  @JvmField var credential: Pointer? = null
}
