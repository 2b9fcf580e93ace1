/*
 * Turns a Progress into the view model's flows. The numeric value is passed through unchanged. The
 * progress state is combined with the I18n state, so each emitted view state carries its title and
 * error text already localized. Cancelling is handed to the underlying Progress.
 */
package com.jetbrains.toolbox.viewmodel.progress.impl

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.ProgressState
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewState
import kotlinx.coroutines.flow.StateFlow
import name.kropp.kotlinx.gettext.I18n

class ActionProgressViewModelImpl(
  private val actionProgress: Progress,
  i18nState: StateFlow<I18n>
) : ActionProgressViewModel {

  override val value: StateFlow<Float> = actionProgress.value

  /**
   * Built with combineStates from the progress state and the I18n state, so text is localized with
   * the i18n value paired with each progress state. A null error stays null.
   */
  override val state: StateFlow<ActionProgressViewState> =
    actionProgress.state.combineStates(i18nState) { progressState: ProgressState, i18n: I18n ->
      ActionProgressViewState(
        progressState.title.localize(i18n),
        progressState.type,
        progressState.totalSteps,
        progressState.isCancelable,
        progressState.isCanceled,
        progressState.error?.localize(i18n),
        progressState.isFinished
      )
    }

  override fun cancel(title: LocalizableString) {
    actionProgress.cancel(title)
  }
}
