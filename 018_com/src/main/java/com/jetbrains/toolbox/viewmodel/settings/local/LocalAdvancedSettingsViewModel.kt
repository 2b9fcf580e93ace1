/*
 * Serves the advanced section of the settings screen. It merges the persisted settings, an
 * in-memory additional header value and the current logging level into one state flow, which is
 * recomputed whenever any of the three changes. Most change handlers write a copied settings
 * object through the settings manager. The header value is also saved asynchronously, one save at
 * a time under a mutex. The logging level is never written to settings and only reaches the
 * logging provider. The header value stays null until loadAdditionalHeaderOnce fills it.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.openssh.CommonOpenSshPathsProvider
import com.jetbrains.toolbox.openssh.SshExecutable
import com.jetbrains.toolbox.openssh.SshExecutableValidator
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

class LocalAdvancedSettingsViewModel(
    private val settingsManager: SettingsManager,
    private val statisticsManager: StatisticsManager,
    private val loggingProvider: ToolboxLoggingProvider?,
    commonOpenSshPathsProvider: CommonOpenSshPathsProvider,
    private val sshExecutableValidator: SshExecutableValidator,
    private val uiCoroutineScope: CoroutineScope,
    private val appCoroutineScope: CoroutineScope
) : SettingsViewModel.Advanced {

    /**
     * Makes header-value saves run one at a time, so a burst of keystrokes leads to sequential
     * writes rather than overlapping ones.
     */
    private val additionalHeaderValueMutex = Mutex()

    /**
     * Null means the value has not been loaded yet. loadAdditionalHeaderOnce only replaces null,
     * so text the user has already typed is never overwritten by a later load.
     */
    private val additionalHeaderValue = MutableStateFlow<String?>(null)
    /**
     * Uses the provider's current level, or INFO when no provider was supplied.
     */
    private val loggingLevel = MutableStateFlow<Level>(loggingProvider?.level ?: Level.INFO)

    /**
     * The header value and logging level come from this class's own flows, not from persisted
     * settings.
     */
    override val state: StateFlow<SettingsViewState.Advanced> = combineStates(
        settingsManager.settings,
        additionalHeaderValue,
        loggingLevel
    ) { settings, additionalHeaderValue, loggingLevel ->
        val advanced = settings.advanced
        SettingsViewState.Advanced(
            showInstalledBuild = advanced.showInstalledBuild,
            allowPatches = advanced.allowPatches,
            submitExceptionsAutomatically = advanced.submitExceptionsAutomatically,
            additionalHeaderName = advanced.apiKeyHeader,
            additionalHeaderValue = additionalHeaderValue,
            loggingLevel = loggingLevel,
            availableLoggingLevels = SettingsViewModel.Advanced.availableLoggingLevels,
            graphicsApi = settings.internal.graphicsApi,
            httpLoggingVerbosity = advanced.httpLoggingVerbosity,
            availableHttpLoggingVerbosity = SettingsViewModel.Advanced.availableHttpLoggingVerbosity,
            sshExecutableType = advanced.userSelectedSshExecutable,
            // Common OpenSSH paths are only offered when the gateway is enabled
            commonOpenSshProvider = if (settings.internal.gateway) commonOpenSshPathsProvider.paths else null
        )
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
            it.copy(showInstalledBuild = value)
        }
    }

    override fun onAllowPatchesChange(value: Boolean) {
        settingsManager.updateAdvancedSettings {
            it.copy(allowPatches = value)
        }
    }

    override fun onSubmitExceptionsAutomaticallyChange(value: Boolean) {
        settingsManager.updateAdvancedSettings {
            it.copy(submitExceptionsAutomatically = value)
        }
    }

    override fun onAdditionalHeaderNameChange(value: String) {
        settingsManager.updateAdvancedSettings {
            it.copy(apiKeyHeader = value)
        }
    }

    override fun onAdditionalHeaderValueChange(value: String) {
        // The flow is updated before saving, so the field shows the new text right away even while
        // the save waits for the mutex.
        uiCoroutineScope.launch {
            additionalHeaderValue.value = value
            updateAdditionalHeaderValue(value)
        }
    }

    private suspend fun updateAdditionalHeaderValue(value: String) =
        additionalHeaderValueMutex.withLock {
            // The settings write runs with the app scope's context rather than the UI coroutine's
            // context, while the mutex is still held.
            withContext(appCoroutineScope.coroutineContext) {
                settingsManager.updateAdditionalHeaderValue(value)
            }
        }

    override fun onGraphicsApiChange(value: GraphicsApi) {
        settingsManager.updateInternalSettings {
            it.copy(graphicsApi = value)
        }
    }

    override fun onLoggingLevelChange(value: Level) {
        // This change is kept only in memory. With a null provider, only the displayed level
        // changes and nothing else is affected.
        loggingLevel.value = value
        loggingProvider?.level = value
    }

    override fun onHttpLoggingVerbosityChange(value: HttpLoggingVerbosity) {
        settingsManager.updateAdvancedSettings {
            it.copy(httpLoggingVerbosity = value)
        }
    }

    override fun onSshExecutableChange(value: SshExecutable?) {
        settingsManager.updateAdvancedSettings {
            it.copy(userSelectedSshExecutable = value)
        }
    }

    override fun onCustomSshExecutablePathChange(value: String): Boolean {
        // The path is saved only when validation succeeds. On failure the settings are left as
        // they were and false is returned to the caller.
        when (val res = sshExecutableValidator.validate(value)) {
            is SshExecutableValidator.Result.Success -> {
                // The entered path is passed as both of the last two constructor arguments,
                // together with the client type and version reported by the validator.
                settingsManager.updateAdvancedSettings {
                    it.copy(
                        userSelectedSshExecutable = SshExecutable(
                            res.clientType,
                            res.version,
                            value,
                            value
                        )
                    )
                }
                return true
            }

            is SshExecutableValidator.Result.Failure -> {
                return false
            }
        }
    }

    override fun loadAdditionalHeaderOnce() {
        appCoroutineScope.launch {
            // The null check skips the work once a value exists. compareAndSet covers a value
            // typed between this check and the assignment, which would otherwise be overwritten.
            if (additionalHeaderValue.value == null) {
                val additionalHeaderName = state.value.additionalHeaderName

                // An empty or missing header name loads an empty string instead of reading the
                // stored value. Because the field is then non-null, later calls do nothing.
                val loaded = if (additionalHeaderName.isNullOrEmpty()) {
                    ""
                } else {
                    settingsManager.apiKeyHeaderValue
                }
                additionalHeaderValue.compareAndSet(null, loaded)
            }
        }
    }
}
