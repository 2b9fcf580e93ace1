package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.FeedEvent
import com.jetbrains.toolbox.ItemInstaller
import com.jetbrains.toolbox.ProgressNotifier

// The event itself is ignored; each one pushes the installer's current count to the notifier.
internal fun processStartupAction(notifier: ProgressNotifier, installer: ItemInstaller): suspend (FeedEvent) -> Unit = {
  notifier.setCount(installer.countApplications())
}
