package com.jetbrains.toolbox.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.take

/**
 * Finishes onboarding once [accountFlow] or [flagFlow] emits a true value.
 */
internal suspend fun blockTbaWhenReLoginRequiredLogin(
  accountFlow: Flow<Boolean>,
  flagFlow: Flow<Boolean>,
  viewModel: OnboardingViewModelImpl,
  ) {

  // take(1) stops collecting both merged flows after the first true value, so finishOnboarding
  // runs at most once.
  merge(accountFlow, flagFlow)
    .filter { it }
    .take(1)
    .collect {
      viewModel.finishOnboarding()
    }

}
