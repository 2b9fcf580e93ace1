/*
 * A progress notification's flow emits these states: an ongoing step with optional progress and a
 * cancel flag, or completion.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.i18n.LocalizableString

sealed interface ProgressNotification {
    data class InProgress(
        val title: LocalizableString,
        val progress: Progress?,
        val isCancelable: Boolean,
    ) : ProgressNotification

    data object Finished : ProgressNotification

}
