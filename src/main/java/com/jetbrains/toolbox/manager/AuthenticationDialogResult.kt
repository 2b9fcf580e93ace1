package com.jetbrains.toolbox.manager

/**
 * What the user did in an authentication dialog: gave an [Answer], skipped the current method, or
 * cancelled the whole authentication.
 */
sealed interface AuthenticationDialogResult {
  data class Answer(val answer: String) : AuthenticationDialogResult

  data object Skip : AuthenticationDialogResult

  data object Cancel : AuthenticationDialogResult
}
