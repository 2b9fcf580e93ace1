/*
 * An authentication dialog whose body, error and input callback are StateFlows, so the view sees
 * their changes; the callback may be null.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import com.jetbrains.toolbox.manager.AuthenticationDialogResult
import kotlinx.coroutines.flow.StateFlow

data class AuthenticationDialogViewModel(
    val environmentId: String,
    val body: StateFlow<String>,
    val error: StateFlow<String>,
    val inputRequests: StateFlow<((AuthenticationDialogResult) -> Unit)?>,
) : DialogViewModel
