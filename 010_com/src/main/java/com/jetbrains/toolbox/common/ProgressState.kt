/*
 * Holds an immutable snapshot of a tracked action's progress. The defaults describe a normal,
 * cancelable, unfinished action with no error.
 */
package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.i18n.LocalizableString

data class ProgressState(
    val title: LocalizableString,
    val type: ActionProgress.ProgressType = ActionProgress.ProgressType.NORMAL,
    val totalSteps: Long,
    val isCancelable: Boolean = true,
    val isCanceled: Boolean = false,
    val error: LocalizableString? = null,
    val isFinished: Boolean = false,
)
