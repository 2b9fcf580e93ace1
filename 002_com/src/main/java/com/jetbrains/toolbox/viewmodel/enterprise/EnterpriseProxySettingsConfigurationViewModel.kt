package com.jetbrains.toolbox.viewmodel.enterprise

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Wraps another proxy view model. It forwards edits, adds connection and error flags, and hides
 * the Disabled type.
 */
class EnterpriseProxySettingsConfigurationViewModel(
    private val proxySettingsViewModel: SettingsViewModel.Proxy,
    private val enterpriseInvitationManager: EnterpriseInvitationManager,
    private val uiGlobalState: UIGlobalState,
    private val coroutineScope: CoroutineScope,
    private val configURL: String,
) : SettingsViewModel.Proxy {
    private val _isConnecting = MutableStateFlow(false)

    /**
     * Whether this view model is currently waiting for the configuration at
     * [configURL] to be read and validated.
     * 
     * Initially set to `false`. When the [proceed] method is called, this is
     * set to `true` while the
     * [EnterpriseInvitationManager.readAndValidate]
     * call is performed, and set again to `false` when it completes (either a
     * [com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion]
     * on success or `null` on failure).
     */
    val isConnecting: StateFlow<Boolean> = _isConnecting.asStateFlow()

    /**
     * Whether an attempt to read and validate the configuration at the
     * [configURL] was made but yielded no suggestion.
     * 
     * Initially set to `false`. When the [proceed] method is called, this is
     * set to `false`, and set to `true` if the attempt to retrieve the
     * configuration failed. Any change of the proxy settings resets it to `false`.
     */
    private val _hasConnectivityError = MutableStateFlow(false)

    /**
     * Started eagerly, so the combined state is kept current from construction on. It is null
     * until the first combination, and whenever the wrapped proxy state is null.
     */
    override val state: StateFlow<SettingsViewState.Proxy?> =
        combine(
            proxySettingsViewModel.state,
            _isConnecting,
            _hasConnectivityError
        ) { state, isConnecting, hasConnectivityError ->
        /**
         * Never offer [SettingsViewState.Proxy.Type.Disabled] here.
         */
            state?.copy(
                availableTypes =
                    state.availableTypes.filter {availableType ->
                        availableType != SettingsViewState.Proxy.Type.Disabled
                    },
                isConnecting = isConnecting,
                hasConnectivityError = hasConnectivityError
            )
        }.stateIn(coroutineScope, SharingStarted.Eagerly, null)


    /**
     * Pure delegation that does not touch the connectivity error.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        proxySettingsViewModel.onSectionExpand(eventGenerator)
    }

    override fun onProxyTypeChange(value: SettingsViewState.Proxy.Type) {
        // Any edit makes the last failed attempt stale, so the error is cleared before delegating.
        // The other edit handlers follow the same rule.
        _hasConnectivityError.value = false
        proxySettingsViewModel.onProxyTypeChange(value)
    }

    override fun onConfigurationUrlChange(value: String) {
        _hasConnectivityError.value = false
        proxySettingsViewModel.onConfigurationUrlChange(value)
    }

    override fun onHostChange(value: String) {
        _hasConnectivityError.value = false
        proxySettingsViewModel.onHostChange(value)
    }

    override fun onPortChange(value: String) {
        _hasConnectivityError.value = false
        proxySettingsViewModel.onPortChange(value)
    }

    override fun onUsernameChange(value: String) {
        _hasConnectivityError.value = false
        proxySettingsViewModel.onUsernameChange(value)
    }

    override fun onPasswordChange(value: String) {
        _hasConnectivityError.value = false
        proxySettingsViewModel.onPasswordChange(value)
    }

    override fun openSystemProxySettings() {
        _hasConnectivityError.value = false
        proxySettingsViewModel.openSystemProxySettings()
    }

    /**
     * Unlike the edit handlers, this leaves the connectivity error as it is.
     */
    override fun loadPasswordOnce() {
        proxySettingsViewModel.loadPasswordOnce()
    }

    /**
     * Proceed with the current proxy settings and connect to the enterprise
     * [configURL].
     */
    fun proceed() {
        // Reset before the new attempt, so an error from an earlier attempt is not shown while
        // connecting.
        _hasConnectivityError.value = false
        _isConnecting.value = true
        // Runs asynchronously, so proceed returns while isConnecting is still true.
        coroutineScope.launch {
            val suggestion = try {
                enterpriseInvitationManager.readAndValidate(configURL)
            } catch (e: Exception) {
                /**
                 * A failed read is treated as having no suggestion.
                 */
                null
            }
            // Cleared before the result is checked, so the flag drops on both the success and the
            // failure path.
            _isConnecting.value = false
            // Set only after an attempt has finished. Every edit handler and the next proceed call
            // clear it again.
            _hasConnectivityError.value = suggestion == null
            if (suggestion == null) {
                return@launch
            }
            // Leaving the proxy dialog goes through Normal first. The second update below only
            // acts on Normal, so if another modal took over in between, the candidate dialog is
            // not shown.
            uiGlobalState.updateState { state ->
                when (state) {
                    /**
                     * Only navigate to [UIModalState.Normal] if the current
                     * state of the [uiGlobalState] is
                     * [UIModalState.EnterpriseProxySettingsConfiguration].
                     */
                    is UIModalState.EnterpriseProxySettingsConfiguration -> UIModalState.Normal
                    else -> state
                }
            }
            /**
             * Short pause between the two state updates..
             */
            delay(8.toDuration(DurationUnit.MILLISECONDS))
            /**
             * ..then finally transition to
             * [UIModalState.CandidateEnterpriseConfig].
             */
            uiGlobalState.updateState { state ->
                when (state) {
                    is UIModalState.Normal -> UIModalState.CandidateEnterpriseConfig(suggestion)
                    else -> state
                }
            }
        }
    }

    /**
     * Replaces whatever modal is current, unlike proceed, which only leaves the proxy dialog.
     */
    fun close() {
        uiGlobalState.updateState { UIModalState.Normal }
    }
}
