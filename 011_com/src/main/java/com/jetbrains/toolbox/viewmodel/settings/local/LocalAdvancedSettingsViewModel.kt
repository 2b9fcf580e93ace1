/*
 * Backs the advanced settings section by merging persisted settings, a locally held additional
 * header value and the current logging level into one view state, and by writing user edits back.
 * Most edits go through the settings manager's update helpers as a copy of the advanced or
 * internal settings. The header value instead lives in its own flow and is stored through
 * `apiKeyHeaderValue` under a mutex. The logging level goes only to the local flow and the logging
 * provider. The header value stays null in the state until `loadAdditionalHeaderOnce` or an edit
 * sets it.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateAdvancedSettings
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.Level

internal class LocalAdvancedSettingsViewModel(
    private val settingsManager: SettingsManager,
    private val statisticsManager: StatisticsManager,
    private val loggingProvider: ToolboxLoggingProvider?,
    private val uiCoroutineScope: CoroutineScope,
    private val appCoroutineScope: CoroutineScope
) : SettingsViewModel.Advanced {
    /**
     * Makes header value writes run one at a time, so a rapid series of edits does not write
     * `apiKeyHeaderValue` concurrently.
     */
    private val additionalHeaderValueMutex = Mutex()
    /**
     * Null means not yet loaded; `loadAdditionalHeaderOnce` only fills it while it is still null.
     */
    private val additionalHeaderValue = MutableStateFlow<String?>(null)
    /**
     * Falls back to INFO when there is no provider, in which case level changes only affect the
     * view state.
     */
    private val loggingLevel = MutableStateFlow(loggingProvider?.level ?: Level.INFO)

    /**
     * Recomputed whenever the settings, the header value or the logging level flow changes.
     */
    override val state: StateFlow<SettingsViewState.Advanced> = combineStates(
        settingsManager.settings,
        additionalHeaderValue,
        loggingLevel
    ) { settings, additionalHeaderValue, loggingLevel ->
        with(settings) {
            SettingsViewState.Advanced(
                isShowInstalledBuildEnabled = advanced.showInstalledBuild,
                isPatchUpdatesEnabled = advanced.allowPatches,
                isUploadExceptionsAutomaticallyEnabled = advanced.submitExceptionsAutomatically,
                isGatewayEnabled = settings.internal.gateway,
                isDevcontainersEnabled = settings.advanced.enableDevcontainersIntegration,
                additionalHeaderName = advanced.apiKeyHeader,
                additionalHeaderValue = additionalHeaderValue,
                loggingLevel = loggingLevel,
                availableLoggingLevels = SettingsViewModel.Advanced.availableLoggingLevels,
                graphicsApi = settings.internal.graphicsApi,
                httpLoggingVerbosity = advanced.httpLoggingVerbosity,
                availableHttpLoggingVerbosity =  SettingsViewModel.Advanced.availableHttpLoggingVerbosity
            )
        }
    }

    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        // Records a statistics event for expanding the advanced section, tagged with the UI
        // element that triggered it.
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = eventGenerator
            section = FusEnums.SelfSettingsSection.ADVANCED
        }
    }


    override fun onShowInstalledBuildChange(value: Boolean) {
        settingsManager.updateAdvancedSettings {
            copy(
                showInstalledBuild = value
            )
        }
    }

    override fun onAllowPatchesChange(value: Boolean) {
        settingsManager.updateAdvancedSettings {
            copy(
                allowPatches = value
            )
        }
    }

    override fun onSubmitExceptionsAutomaticallyChange(value: Boolean) {
        settingsManager.updateAdvancedSettings {
            copy(
                submitExceptionsAutomatically = value
            )
        }
    }

    override fun onAdditionalHeaderNameChange(value: String) {
        settingsManager.updateAdvancedSettings {
            copy(
                apiKeyHeader = value
            )
        }
    }

    override fun onAdditionalHeaderValueChange(value: String) {
        // The local flow is set before the stored write, so the view shows the typed text even
        // while the write waits for the mutex.
        uiCoroutineScope.launch {
            additionalHeaderValue.value = value
            updateAdditionalHeaderValue(value)
        }
    }

    private suspend fun updateAdditionalHeaderValue(value: String) {
        additionalHeaderValueMutex.withLock {
            // The write runs in the app scope's context rather than the UI scope's.
            withContext(appCoroutineScope.coroutineContext) {
                settingsManager.apiKeyHeaderValue = value
            }
        }
    }

    /**
     * Writes to the internal settings, unlike the other editors that update advanced settings.
     */
    override fun onGraphicsApiChange(value: GraphicsApi) {
        settingsManager.updateInternalSettings {
            copy(
                graphicsApi = value
            )
        }
    }

    /**
     * The level is not saved through the settings manager, only applied to the provider if it
     * exists.
     */
    override fun onLoggingLevelChange(value: Level) {
        loggingLevel.value = value
        loggingProvider?.level = value
    }

    override fun onHttpLoggingVerbosityChange(value: HttpLoggingVerbosity) {
        settingsManager.updateAdvancedSettings {
            copy(
                httpLoggingVerbosity = value
            )
        }
    }

    override fun loadAdditionalHeaderOnce() {
        appCoroutineScope.launch {
            // Skips the lookup once a value is present, so repeated calls do nothing after the
            // first load.
            if (additionalHeaderValue.value == null) {
                val additionalHeaderName = state.value.additionalHeaderName

                // compareAndSet keeps a value the user typed while this coroutine ran. With a null
                // or empty header name it stores "" without reading `apiKeyHeaderValue`.
                additionalHeaderValue.compareAndSet(
                    null,
                    if (additionalHeaderName.isNullOrEmpty()) "" else
                        settingsManager.apiKeyHeaderValue
                )
            }
        }
    }
}
