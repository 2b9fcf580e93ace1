package com.jetbrains.toolbox.manager

/**
 * The result of the GDPR logs confirmation dialog
 * @param permitted `true` when the user permitted it
 * @param rememberApproval if the decision should be remembered
 */
data class GdprLogsConfirmationResult(
  val permitted: Boolean,
  val rememberApproval: Boolean,
)
