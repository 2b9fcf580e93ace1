/*
 * Serializable snapshot of one progress operation: title, kind, step total, cancel flags, optional
 * error and finished flag.
 */
package com.jetbrains.toolbox.agentNetworkApi.progress.dto

import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import kotlinx.serialization.Serializable

/**
 * Only title and totalSteps must be given; the defaults describe a normal, cancelable, running
 * operation with no error.
 */
@Serializable
data class NetworkProgressState(
    val title: LocalizableStringDto,
    val type: ProgressTypeDto = ProgressTypeDto.NORMAL,
    val totalSteps: Long,
    val isCancelable: Boolean = true,
    val isCanceled: Boolean = false,
    val error: LocalizableStringDto? = null,
    val isFinished: Boolean = false,
)
