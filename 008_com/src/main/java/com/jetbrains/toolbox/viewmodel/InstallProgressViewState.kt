/*
 * Pairs a changing title with optional progress for one installation.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.ActionProgress
import kotlinx.coroutines.flow.StateFlow

data class InstallProgressViewState(
    val title: StateFlow<String>,
    val actionProgress: ActionProgress?
)
