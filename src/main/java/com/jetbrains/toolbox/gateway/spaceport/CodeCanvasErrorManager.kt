package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.ProviderVisibilityState
import com.jetbrains.toolbox.api.ui.ToolboxUi

import kotlinx.coroutines.flow.StateFlow

/**
 * Manages showing dismissible error messages for certain events.
 */
class CodeCanvasErrorManager(
    private val toolboxUi: ToolboxUi,
    private val visibilityState: StateFlow<ProviderVisibilityState>,
    private val i18n: LocalizableStringFactory,
) {
    /**
     * Errors are dropped, not queued, while the provider is hidden.
     */
    suspend fun showError(id: String, title: LocalizableString, message: LocalizableString) {
        if (visibilityState.value.providerVisible) { // Only shown while the provider is visible
            toolboxUi.showSnackbar(id, title, message, i18n.ptrl("Dismiss"))
        }
    }

    /**
     * These IDs are passed as the id to showError, one per kind of failure.
     */
    companion object {
        /** Snackbar ID for when loading the list of environments fails */
        const val ENVS_LOAD_FAILED = "envs-load-fail"

        /** Snackbar ID for when loading the list of environment templates fails */
        const val TEMPLATES_LOAD_FAILED = "templates-load-fail"

        /** Snackbar ID for when creating a dev env fails */
        const val CREATE_ENV_FAILED = "create-failed"

        /** Snackbar ID for when creating an environment parameter fails */
        const val CREATE_PARAMETER_FAILED = "create-parameter-failed"

        /** Snackbar ID for when fetching environment parameters fails */
        const val PARAMETERS_LOAD_FAILED = "parameters-load-failed"

        /** Snackbar ID for when loading the available branches for an environment template fails */
        const val BRANCHES_LOAD_FAILED = "branches-load-failed"
    }
}
