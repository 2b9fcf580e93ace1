package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.i18n.LocalizableString

/**
 * Holds the state of an [ActionProgress]
 * @property title the title of the progress
 * @property type the [ActionProgress.ProgressType]
 * @property isCancelable if this progress can be canceled by the user
 * @property isCanceled if this progress was canceled
 * @property error a non null error that affected this action basically fails it
 * @property isFinished if the creator closed this action
 */
data class ProgressState(
    val title: LocalizableString,
    val type: ActionProgress.ProgressType = ActionProgress.ProgressType.NORMAL,
    val totalSteps: Long,
    val isCancelable: Boolean = true,
    val isCanceled: Boolean = false,
    val error: LocalizableString? = null,
    val isFinished: Boolean = false
)
