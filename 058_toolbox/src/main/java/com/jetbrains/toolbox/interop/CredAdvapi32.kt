/*
 * Declares JNA bindings to the Windows credential API, with Unicode options: read, write and
 * delete credentials by target name and type.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

@Suppress("FunctionName")
internal interface CredAdvapi32 : StdCallLibrary {
  /**
   * On success, pcredential points at a native buffer that must later be released with CredFree.
   */
  fun CredRead(targetName: String, type: Int, flags: Int, pcredential: PCREDENTIAL): Boolean
  fun CredWrite(credential: CREDENTIAL, flags: Int): Boolean
  fun CredDelete(targetName: String, type: Int, flags: Int): Boolean
  fun CredFree(credential: Pointer)

  companion object {
    val INSTANCE: CredAdvapi32 = Native.load("", CredAdvapi32::class.java, W32APIOptions.UNICODE_OPTIONS)
  }
}
