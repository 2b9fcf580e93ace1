/*
 * Adapts a ProgressNotifier into a suspending callback that passes each BuildInfo to
 * updateProgress.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.BuildInfo
import com.jetbrains.toolbox.ProgressNotifier

internal fun processAction(notifier: ProgressNotifier): suspend (BuildInfo) -> Unit = { progressEvent ->
  notifier.updateProgress(progressEvent)
}
