/*
 * Maps the Advapi32 CredRead function through JNA. UNICODE_OPTIONS makes string arguments and
 * function lookup use the wide-character (W) variants.
 */
package com.jetbrains.keychain.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/** Win32 Advapi32 Interface **/
interface CredAdvapi32 : StdCallLibrary {
  /**
   * CredRead function
   */
  @Suppress("FunctionName")
  fun CredRead(targetName: String, type: Int, flags: Int, credential: PCREDENTIAL): Boolean

  companion object {
    val INSTANCE: CredAdvapi32 = Native.load("Advapi32", CredAdvapi32::class.java, W32APIOptions.UNICODE_OPTIONS)
  }
}
