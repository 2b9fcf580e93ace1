/*
 * Adapts the future-returning dialog API to the suspending dialog manager. Each call starts a
 * coroutine in ciScope and returns a CompletableFuture that completes with the dialog's Boolean
 * result.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.gateway.DialogService
import com.jetbrains.toolbox.manager.DialogManager
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future

/** Shows each dialog through [dialogManager] in a coroutine of [ciScope]. */
class DialogServiceImpl(
  private val dialogManager: DialogManager,
  private val ciScope: CoroutineScope,
) : DialogService {
  override fun showEnvironmentAdditionDialog(host: String, user: String?, port: Int?): CompletableFuture<Boolean> =
    ciScope.future { dialogManager.showSshEnvironmentAdditionDialog(host, user, port) }

  override fun showConfirmation(
    title: LocalizableString,
    message: LocalizableString,
    confirmButtonText: LocalizableString,
    cancelButtonText: LocalizableString,
  ): CompletableFuture<Boolean> = ciScope.future {
    // The plain message is wrapped as a single text node, the description-tree form that the
    // manager's confirmation dialog takes.
    dialogManager.showConfirmationDialog(title, listOf(DescriptionTree.Text(message)), confirmButtonText, cancelButtonText)
  }
}
