/*
 * Zero-argument predicate that returns Win32Integration's answer to whether the connection is
 * unrestricted, with no logic of its own.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.interop.Win32Integration

private object UnrestrictedConnectionCheck : () -> Boolean {
  override operator fun invoke() = Win32Integration.isUnrestrictedConnection()
}
