/*
 * Reports the feature as enabled only when the WindowsShell instance has an unrestricted
 * connection.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.WindowsShell

object FeatureEnabledCheck : () -> Boolean {
  override fun invoke(): Boolean {
    return WindowsShell.instance.hasUnrestrictedConnection()
  }

}
