package com.jetbrains.toolbox.viewmodel

import kotlinx.coroutines.flow.StateFlow

/**
 * The user agreement page of onboarding: its text, the acceptance checkbox and the choice to send
 * usage statistics.
 */
interface EndUserAgreementViewModel {
  val state: StateFlow<EndUserAgreementState>

  val euaText: String

  fun setAccepted(isAccepted: Boolean)

  fun setStatisticsReportingAllowed(isAllowed: Boolean)

  /**
   * True when the agreement is accepted; otherwise marks the state invalid, so the page can say so.
   */
  fun validateEuaAccepted(): Boolean

  /**
   * Records the acceptance and the statistics choice.
   */
  fun acceptEua()
}

/**
 * [valid] turns false when the user tried to go on without accepting.
 */
data class EndUserAgreementState(
  val accepted: Boolean,
  val valid: Boolean,
  val statisticsReportingAllowed: Boolean,
)
