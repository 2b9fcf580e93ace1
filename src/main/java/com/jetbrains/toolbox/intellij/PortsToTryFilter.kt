/*
 * Accepts candidate ports in the inclusive range 8192 (8 * 1024) to 63333, so 8191 and 63334 are
 * rejected.
 */
package com.jetbrains.toolbox.intellij

private object PortsToTryFilter : (Int) -> Boolean {
  override operator fun invoke(port: Int) = port in 8 * 1024..63333
}
