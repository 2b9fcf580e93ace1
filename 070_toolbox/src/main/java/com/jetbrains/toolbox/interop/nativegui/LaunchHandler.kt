/*
 * Publishes the installer's installed count through the notifier on every call, whatever update
 * reason is passed.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ItemInstaller2
import com.jetbrains.toolbox.Notifier
import com.jetbrains.toolbox.UpdateReason

internal class LaunchHandler(
  private val notifier: Notifier,
  private val itemInstaller: ItemInstaller2,
) {
  suspend operator fun invoke(updateReason: UpdateReason) {
    notifier.publish(itemInstaller.getInstalledCount())
  }
}
