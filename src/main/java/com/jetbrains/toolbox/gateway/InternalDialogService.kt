package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * The dialogs the built-in environment providers ask the Toolbox window for: confirming a new SSH environment (true when
 * the user added it) and entering a new parameter.
 */
interface InternalDialogService {
  suspend fun showEnvironmentAdditionDialog(host: String, user: String?, port: Int?): Boolean

  suspend fun showAddNewParameterDialog(title: LocalizableString): ParameterResult
}

/** A parameter the user entered in the new-parameter dialog. */
data class ParameterResult(val key: String, val value: String?)
