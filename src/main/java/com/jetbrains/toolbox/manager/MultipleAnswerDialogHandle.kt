package com.jetbrains.toolbox.manager

/**
 * An open dialog that can be asked for several answers in turn (for example one per
 * authentication prompt) before it is closed.
 */
interface MultipleAnswerDialogHandle {
  /** Waits until the user answers the dialog's current prompt. */
  suspend fun request(): AuthenticationDialogResult

  suspend fun close()
}
