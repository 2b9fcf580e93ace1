package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString
import java.util.concurrent.CompletableFuture

/**
 * The gateway's dialogs for callers that wait on a future: each completes with the user's answer.
 */
interface DialogService {
  /** Asks whether to add the SSH environment [user]@[host] (port [port]); true when the user agrees. */
  fun showEnvironmentAdditionDialog(host: String, user: String?, port: Int?): CompletableFuture<Boolean>

  fun showConfirmation(
    title: LocalizableString,
    message: LocalizableString,
    confirmButtonText: LocalizableString,
    cancelButtonText: LocalizableString,
  ): CompletableFuture<Boolean>
}
