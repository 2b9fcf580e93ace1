/*
 * Backs the advanced-settings section of a settings screen by exposing one combined view state and
 * turning each user edit into an update of persisted settings, the logging provider or usage
 * statistics. The state merges the persisted settings flow with two locally held flows, the
 * additional header value and the logging level, so edits to either show up at once. Most toggles
 * go straight through settingsManager update helpers. The header value is loaded lazily by
 * loadAdditionalHeaderOnce and written back under a mutex in the app scope.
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.tinylog.Level

class LocalAdvancedSettingsViewModel(
    private val settingsManager: SettingsManager,
    private val statisticsManager: StatisticsManager,
    private val loggingProvider: ToolboxLoggingProvider?,
    private val uiCoroutineScope: CoroutineScope,
    private val appCoroutineScope: CoroutineScope
) : SettingsViewModel.Advanced {
    /**
     * Serializes header value writes so concurrent edits reach setApiKeyHeaderValue one at a time.
     */
    private val additionalHeaderValueMutex = Mutex()
    /**
     * Null means not loaded yet. loadAdditionalHeaderOnce fills it only while it is still null, so
     * text typed before loading finishes is kept.
     */
    private val additionalHeaderValue = MutableStateFlow<String?>(null)
    /**
     * Starts at the provider's current level, or null when there is no provider. It is held here
     * because the level is not part of settingsManager's settings flow.
     */
    private val loggingLevel = MutableStateFlow(loggingProvider?.level)

    /**
     * Recomputed whenever any of the three sources emits. The graphics API is read from internal
     * settings, while every other field comes from advanced settings or the local flows.
     */
    override val state: StateFlow<SettingsViewState.Advanced> = combineStates(
        settingsManager.settings,
        additionalHeaderValue,
        loggingLevel
    ) { settings, additionalHeaderValue, loggingLevel ->
        settings.advanced.run {
            SettingsViewState.Advanced(
                showInstalledBuild = showInstalledBuild,
                shouldAllowPatch = allowPatches,
                shouldSubmitExceptionsAutomatically = submitExceptionsAutomatically,
                additionalHeaderName = apiKeyHeader,
                additionalHeaderValue = additionalHeaderValue,
                loggingLevel = loggingLevel,
                availableLoggingLevels = SettingsViewModel.Advanced.availableLoggingLevels,
                graphicsApi = settings.internal.graphicsApi,
                httpLoggingVerbosity = httpLoggingVerbosity,
                availableHttpLoggingVerbosity = SettingsViewModel.Advanced.availableHttpLoggingVerbosity
            )
        }
    }

    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = eventGenerator
            section = FusEnums.SelfSettingsSection.ADVANCED
        }
    }

    override fun onShowInstalledBuildChange(value: Boolean) {
        settingsManager.updateAdvancedSettings {
            it.copy(
                showInstalledBuild = value
            )
        }
    }

    override fun onAllowPatchesChange(value: Boolean) {
        settingsManager.updateAdvancedSettings {
            it.copy(
                allowPatches = value
            )
        }
    }

    override fun onSubmitExceptionsAutomaticallyChange(value: Boolean) {
        settingsManager.updateAdvancedSettings {
            it.copy(
                submitExceptionsAutomatically = value
            )
        }
    }

    override fun onAdditionalHeaderNameChange(value: String) {
        settingsManager.updateAdvancedSettings {
            it.copy(
                apiKeyHeader = value
            )
        }
    }

    override fun onAdditionalHeaderValueChange(value: String) {
        // The local flow is set first so the screen reflects the edit immediately, before the
        // stored write, which may have to wait for the mutex.
        uiCoroutineScope.launch {
            additionalHeaderValue.value = value
            updateAdditionalHeaderValue(value)
        }
    }

    private suspend fun updateAdditionalHeaderValue(value: String) {
        additionalHeaderValueMutex.withLock {
            // Runs the stored write in the app scope's coroutine context rather than the UI
            // scope's.
            withContext(appCoroutineScope.coroutineContext) {
                settingsManager.setApiKeyHeaderValue(value)
            }
        }
    }

    override fun onGraphicsApiChange(value: GraphicsApi) {
        settingsManager.updateInternalSettings { it.copy(graphicsApi = value) }
    }

    override fun onLoggingLevelChange(value: Level) {
        // Nothing is written through settingsManager here. With a null provider, only the
        // displayed level changes.
        loggingLevel.value = value
        loggingProvider?.level = value
    }

    override fun onHttpLoggingVerbosityChange(value: HttpLoggingVerbosity) {
        settingsManager.updateAdvancedSettings {
            it.copy(
                httpLoggingVerbosity = value
            )
        }
    }

    /**
     * When no header name is set, the value becomes "" without reading storage.
     * compareAndSet(null, loaded) drops the loaded value if the user typed one meanwhile. For
     * example, typing "abc" before the load completes leaves "abc" in place.
     */
    override fun loadAdditionalHeaderOnce() {
        appCoroutineScope.launch {
            if (additionalHeaderValue.value == null) {
                val loaded =
                    if (state.value.additionalHeaderName.isNullOrEmpty()) "" else settingsManager.getApiKeyHeaderValue()
                additionalHeaderValue.compareAndSet(null, loaded)
            }
        }
    }
}
