/*
 * Immutable display snapshot of an action's progress; title, type, error and isFinished are
 * private, so not readable outside.
 */
package com.jetbrains.toolbox.viewmodel.progress

import com.jetbrains.toolbox.common.Progress

data class ActionProgressViewState(
    private val title: String,
    private val type: Progress.ProgressType,
    val totalSteps: Long,
    val isCancelable: Boolean,
    val isCanceled: Boolean,
    private val error: String?,
    private val isFinished: Boolean,
    val countsBytes: Boolean
)
