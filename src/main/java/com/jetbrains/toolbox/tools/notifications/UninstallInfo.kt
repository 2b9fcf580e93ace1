package com.jetbrains.toolbox.tools.notifications

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.feed.UninstallFeedback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** The last uninstalled instance of a product, with the feedback page its feed offers. */
internal data class UninstallInfo(val toolName: String, val feedback: UninstallFeedback)

/** Offers each uninstall's feedback page in a snackbar and opens it only when the user accepts. */
internal fun UninstallFeedbackNotifier.notificationCollector(scope: CoroutineScope) = FlowCollector<UninstallInfo> { info ->
  scope.launch {
    if (snackbarManager.showSnackbar(snackbarManager.uninstallFeedback(info.toolName)) == SnackbarResult.PrimaryAction) {
      urlHandler.openUrl(info.feedback.url)
    }
  }
}
