/*
 * Holds what an install progress view shows: a title that can change, an optional progress model,
 * and whether cancelling is allowed.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import kotlinx.coroutines.flow.StateFlow

data class InstallProgressViewState(
    val title: StateFlow<String>,
    val actionProgress: ActionProgressViewModel?,
    val isCancelable: Boolean,
)
