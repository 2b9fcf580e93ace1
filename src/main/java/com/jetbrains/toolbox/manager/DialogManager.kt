package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import kotlinx.coroutines.flow.StateFlow

interface DialogManager {

  /**
   * Suspends the caller until the dialog yields a Boolean.
   */
  suspend fun showSshAgentAdditionConfirmationDialog(name: String): Boolean

  /**
   * Returns the fingerprint approval decision for a connection using a specific algorithm.
   */
  suspend fun showSshFingerprintConfirmationDialog(entity: String, fingerprint: String?, algorithm: String?): Boolean

  /**
   * Warns that a tool may fail to install.
   */
  suspend fun showToolInstallationMayFailDialog(toolName: String): Boolean

  suspend fun showSshAddFailureDialog(name: String, error: String)

  /**
   * Creates an authentication dialog bound to live username and password state
   * and returns a handle to it.
   */
  suspend fun showAuthenticationDialog(
    entityName: String,
    usernameState: StateFlow<String>,
    passwordState: StateFlow<String>,
  ): MultipleAnswerDialogHandle

  suspend fun showSshEnvironmentAdditionDialog(name: String, documentation: String?, defaultPort: Int?): Boolean

  /**
   * The second component of the result is nullable, so callers must handle a missing value.
   */
  suspend fun showNewParameterDialog(title: LocalizableString, hint: String): Pair<String, String?>?

  suspend fun showConcurrentConnectionDialog(buildText: String, branchText: String): Boolean
  suspend fun showShouldQuitServerWithConcurrentConnectionDialog(buildText: String, branchText: String): Boolean

  /**
   * Callers may leave freeInputDescription null, since it has a default.
   */
  suspend fun showConfirmationDialog(
    title: LocalizableString,
    contentDescription: List<DescriptionTree>,
    confirmButtonText: LocalizableString,
    cancelButtonText: LocalizableString,
    freeInputDescription: String? = null
  ): Boolean

  /**
   * Returns nothing, so callers cannot tell how the alert was dismissed.
   */
  suspend fun showAlertDialog(
    icon: AlertLevel,
    title: LocalizableString,
    contentDescription: List<DescriptionTree>,
    yesButtonText: LocalizableString,
    detailedText: String? = null
  )

  /**
   * predefinedPath defaults to null; the result is null when the dialog is cancelled.
   */
  suspend fun showInputDialog(
    title: LocalizableString,
    contentDescription: List<DescriptionTree>,
    type: InputType,
    pattern: String?,
    errorText: LocalizableString,
    buttonText: LocalizableString,
    predefinedPath: String? = null
  ): String?

  suspend fun showGatewayErrorDialog(
    title: String,
    source: String?,
    proposalText: LocalizableString,
    exception: Throwable
  )

  /**
   * Carries the decision and whether to remember it, so callers can persist it.
   */
  suspend fun showGdprLogsConfirmationDialog(): GdprLogsConfirmationResult
}
