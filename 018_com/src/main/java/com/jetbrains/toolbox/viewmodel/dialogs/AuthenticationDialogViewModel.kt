/*
 * Dialog state for authenticating against one environment, with body text, error text and an input
 * callback each exposed as StateFlows.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import kotlinx.coroutines.flow.StateFlow

/**
 * Observers always read a current value; inputRequests holds the callback that currently accepts
 * String input.
 */
data class AuthenticationDialogViewModel(val environmentId: String,
                                         val body: StateFlow<String>,
                                         val error: StateFlow<String>,
                                         val inputRequests: StateFlow<(String) -> Unit>): DialogViewModel
