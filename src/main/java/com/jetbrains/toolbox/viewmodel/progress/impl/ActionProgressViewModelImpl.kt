/*
 * Adapts a Progress for the view layer: value passes through, cancel forwards directly, and state
 * combines the progress state with the I18n flow into an ActionProgressViewState with localized
 * title and error.
 */
package com.jetbrains.toolbox.viewmodel.progress.impl

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewState
import kotlinx.coroutines.flow.StateFlow

class ActionProgressViewModelImpl(private val actionProgress: Progress, i18nState: StateFlow<I18n>) :
    ActionProgressViewModel {

    /**
     * Read once at construction and exposed unchanged.
     */
    override val value = actionProgress.value
    override val state = actionProgress.state.combineStates(i18nState) { progressState, i18n ->
        with(progressState) {
            // Other fields copy across as is; a null error stays null through the safe call.
            ActionProgressViewState(
                title = title.localize(i18n),
                type = type,
                totalSteps = totalSteps,
                isCancelable = isCancelable,
                isCanceled = isCanceled,
                error = error?.localize(i18n),
                isFinished = isFinished,
                countsBytes = countsBytes
            )
        }
    }

    override fun cancel(title: LocalizableString) {
        actionProgress.cancel(title)
    }
}
