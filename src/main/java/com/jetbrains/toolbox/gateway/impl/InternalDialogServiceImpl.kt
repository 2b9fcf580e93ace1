/*
 * Forwards dialog requests to a dialog manager: the SSH addition dialog passes straight through,
 * and the new-parameter dialog gets the current provider names and its pair result is wrapped.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.InternalDialogService
import com.jetbrains.toolbox.gateway.ParameterResult
import com.jetbrains.toolbox.manager.DialogManager
import kotlinx.coroutines.flow.StateFlow

internal class InternalDialogServiceImpl(
    private val dialogManager: DialogManager,
    private val providerNames: StateFlow<String>,
) : InternalDialogService {
    override suspend fun showEnvironmentAdditionDialog(
        host: String,
        user: String?,
        port: Int?
    ): Boolean {
        return dialogManager.showSshEnvironmentAdditionDialog(host, user, port)
    }

    override suspend fun showAddNewParameterDialog(title: LocalizableString): ParameterResult {
        // The provider names are read once, when the dialog opens.
        val newParameterData =
            dialogManager.showNewParameterDialog(title, providerNames.value)
                ?: error("Failed to show new parameter dialog")
        return ParameterResult(newParameterData.first, newParameterData.second)
    }
}
