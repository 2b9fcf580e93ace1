/*
 * Turns the installer's license-agreement events into footer UI state. Each event becomes a
 * pending state that is held until the user answers, and then the footer returns to idle. Both
 * flows start eagerly in the given scope. acceptEua and declineEua act on whichever state is
 * pending when they are called.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.viewmodel.tools.MainFooterUiState
import com.jetbrains.toolbox.viewmodel.tools.MainFooterViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainFooterViewModelImpl(
    private val enterpriseToolInstaller: EnterpriseToolInstaller,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val coroutineScope: CoroutineScope,
) : MainFooterViewModel {
    /**
     * The collect block suspends on await, so the next installer event is not taken until the
     * current agreement is answered, and at most one is pending at a time.
     */
    private val _state: StateFlow<MainFooterState?> = flow {
        enterpriseToolInstaller.eventsFlow.collect {
            val next = MainFooterState(it.toolName, it.licenseAgreement, it.continuation)
            emit(next)
            // stay on this state until the license agreement is answered, then go back to idle
            next.isEuaAccepted.await()
            emit(null)
        }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, null)

    /**
     * Null maps to Idle, and a pending state maps to AwaitingEua carrying only its tool name.
     */
    override val state: StateFlow<MainFooterUiState> = _state.map {
        if (it == null) MainFooterUiState.Idle else MainFooterUiState.AwaitingEua(it.toolName)
    }.stateIn(coroutineScope, SharingStarted.Eagerly, MainFooterUiState.Idle)

    /**
     * Shows the pending agreement; its answer there lets the waiting installation go on or stop.
     */
    override fun acceptEua() {
        // When nothing is pending, the call does nothing.
        val pending = _state.value ?: return
        coroutineScope.launch {
            pending.isEuaAccepted.complete(
                uiLicenseAgreementManager.showLicenseAndAwaitAcceptance(pending.toolName, pending.licenseAgreement))
        }
    }

    override fun declineEua() {
        // Answering false also releases the await above, so the footer goes back to idle; this
        // does nothing when no agreement is pending.
        _state.value?.isEuaAccepted?.complete(false)
    }
}
