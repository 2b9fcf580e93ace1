package com.jetbrains.toolbox.viewmodel.enterprise

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.enterprise.EnterpriseLicenseLimitStatusProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * The dialog saying that the organization's license limits keep the user from working. While the
 * limit is reached it comes up each time the window is shown, until the user closes it.
 */
class EnterpriseLicenseLimitDialogViewModel(
  windowManager: WindowManager,
  enterpriseLicenseLimitStatusProvider: EnterpriseLicenseLimitStatusProvider,
  coroutineScope: CoroutineScope,
) {
  private val _shouldBeDisplayed = MutableStateFlow(false)
  val shouldBeDisplayed: StateFlow<Boolean> = _shouldBeDisplayed.asStateFlow()

  init {
    val showWhileLimitReached = EnterpriseLicenseLimitDialogViewModel_1_invokeSuspend_inlined_flatMapLatest_1(windowManager)
    coroutineScope.launch {
      @OptIn(ExperimentalCoroutinesApi::class)
      enterpriseLicenseLimitStatusProvider.userIsDisabledByLimits
        .flatMapLatest { limitReached -> flow { showWhileLimitReached(this, limitReached) } }
        .collect { _shouldBeDisplayed.value = it }
    }
  }

  fun hide() {
    _shouldBeDisplayed.value = false
  }
}
