/*
 * Holds the user's choices on the end user agreement screen in a mutable state flow and writes
 * them out only when acceptEua is called. The state starts from the manager's stored acceptance
 * and the current statistics setting, with valid set to true so that no error shows before
 * validation.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class EndUserAgreementViewModelImpl(
    private val settingsManager: SettingsManager,
    private val endUserAgreementManager: EndUserAgreementManager,
): EndUserAgreementViewModel {
    override val state: MutableStateFlow<EndUserAgreementState> = MutableStateFlow(
        EndUserAgreementState(
            accepted = endUserAgreementManager.accepted,
            valid = true,
            statisticsReportingAllowed = settingsManager.settings.value.statistics.enabled,
        )
    )

    override val euaText: String
        get() = endUserAgreementManager.euaText

    /**
     * valid can only return to true by accepting; unticking keeps whatever validity the state
     * already had.
     */
    override fun setAccepted(isAccepted: Boolean) = state.update { state ->
        state.copy(
            accepted = isAccepted,
            valid =  state.valid || isAccepted
        )
    }
    override fun setStatisticsReportingAllowed(isAllowed: Boolean) = state.update { state ->
        state.copy(
            statisticsReportingAllowed = isAllowed
        )
    }

    /**
     * When the agreement is not accepted, this marks the state invalid and returns false, and the
     * state stays invalid until setAccepted(true) is called.
     */
    override fun validateEuaAccepted(): Boolean = if (state.value.accepted) true else {
        state.update { state ->
            state.copy(
                valid = false
            )
        }
        false
    }

    /**
     * Stores acceptance without checking state.accepted, then copies the chosen statistics
     * preference into the settings.
     */
    override fun acceptEua() {
        endUserAgreementManager.accepted = true
        settingsManager.updateSettings {
            it.copy(
                statistics = it.statistics.copy(
                    enabled = state.value.statisticsReportingAllowed
                )
            )
        }
    }
}
