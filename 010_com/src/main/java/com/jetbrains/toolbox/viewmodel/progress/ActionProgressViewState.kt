/*
 * Immutable snapshot of one action's progress for display; only the cancel flags and value can be
 * read outside the class.
 */
package com.jetbrains.toolbox.viewmodel.progress

import com.jetbrains.toolbox.common.Progress

data class ActionProgressViewState(
    private val title: String,
    private val type: Progress.ProgressType,
    @Suppress("unused") private val totalSteps: Long,
    val isCancelable: Boolean,
    val isCanceled: Boolean,
    private val error: String?,
    private val isFinished: Boolean,
    val value: Float
)
