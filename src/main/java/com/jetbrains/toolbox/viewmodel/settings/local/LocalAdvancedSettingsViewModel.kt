/*
 * Backs the advanced section of the local settings screen. Each change handler rewrites one field
 * through settingsManager.updateAdvancedSettings or updateInternalSettings, and state recomputes
 * from settingsManager.settings together with an in-memory additional header value. That header
 * value is kept apart from the settings: loadAdditionalHeaderOnce fills it once, edits update it
 * at once and are then written to settingsManager under a mutex on the app scope. When daemon
 * health reporting is forced off, its changes are ignored and the state shows it locked.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.app.daemon.openssh.CommonOpenSshPathsProvider
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.network.PortRange
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.defaultLogLevel
import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.SelfSettingsSection
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.openssh.SshDefaults
import com.jetbrains.toolbox.openssh.SshExecutable
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.isDaemonHealthReportingForcedDisabled
import com.jetbrains.toolbox.settings.updateAdvancedSettings
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.tinylog.Level

/**
 * daemonHealthReportingForcedDisabled is evaluated once, at construction, so later changes to its
 * source do not reach this instance.
 */
class LocalAdvancedSettingsViewModel internal constructor(
  private val settingsManager: SettingsManager,
  private val statisticsManager: StatisticsManager,
  private val loggingProvider: ToolboxLoggingProvider,
  commonOpenSshPathsProvider: CommonOpenSshPathsProvider,
  private val sshExecutableValidator: SshExecutableValidator,
  private val uiCoroutineScope: CoroutineScope,
  private val appCoroutineScope: CoroutineScope,
  private val daemonHealthReportingForcedDisabled: Boolean = isDaemonHealthReportingForcedDisabled()
) : SettingsViewModel.Advanced {

  /**
   * Lets only one write of apiKeyHeaderValue run at a time, so two quick edits never write
   * concurrently.
   */
  private val additionalHeaderValueMutex = Mutex()
  /**
   * Null means not loaded yet; loadAdditionalHeaderOnce fills it only while it is still null.
   */
  private val additionalHeaderValue: MutableStateFlow<String?> = MutableStateFlow(null)

  /**
   * Recomputes whenever either the settings or the header value changes, so a header edit shows in
   * state without touching the stored settings.
   */
  override val state = combineStates(settingsManager.settings, additionalHeaderValue) { settings: SelfSettings, headerValue: String? ->
    settings.stateOf(commonOpenSshPathsProvider, headerValue)
  }

  override fun onSectionExpand(eventGenerator: UIGenerator) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
      action = UIAction.EXPAND_SECTION
      generator = eventGenerator
      section = SelfSettingsSection.ADVANCED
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
    // The flow is set before the write, so the UI sees the typed value immediately even while an
    // earlier write still holds the mutex.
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

  override fun onGraphicsApiChange(value: GraphicsApi) {
    settingsManager.updateInternalSettings {
      it.copy(
        graphicsApi = value
      )
    }
  }

  /**
   * The provider level changes right away; the stored copy keeps the default as null, e.g. a level
   * whose text equals Build.defaultLogLevel in any case is saved as null.
   */
  override fun onLoggingLevelChange(value: Level) {
    loggingProvider.level = value
    settingsManager.updateAdvancedSettings {
      it.copy(
        logLevel = value.toString().takeIf { !it.equals(Build.defaultLogLevel, ignoreCase = true) }
      )
    }
  }

  override fun onHttpLoggingVerbosityChange(value: HttpLoggingVerbosity) {
    settingsManager.updateAdvancedSettings {
      it.copy(
        httpLoggingVerbosity = value
      )
    }
  }

  override fun onSshExecutableChange(value: SshExecutable?) {
    settingsManager.updateAdvancedSettings {
      it.copy(
        userSelectedSshExecutable = value
      )
    }
  }

  /**
   * Returns false and leaves settings unchanged when validation fails; on success the path is
   * stored as both location and name, with the client type and version reported by the validator.
   */
  override fun onCustomSshExecutablePathChange(value: String): Boolean {
    return when(val res = sshExecutableValidator.validate(value)) {
      is SshExecutableValidator.Result.Failure -> {
        false
      }
      is SshExecutableValidator.Result.Success -> {
        settingsManager.updateAdvancedSettings {
          it.copy(
            userSelectedSshExecutable = SshExecutable(
              type = res.clientType,
              version = res.version,
              location = value,
              name = value, // use the user provided path as display name
            )
          )
        }

        true
      }
    }
  }

  /**
   * Saving the default as null lets stateOf map it back to
   * SshDefaults.defaultDynamicForwardingPortRange.
   */
  override fun onSshDynamicPortForwardingRangeChange(value: PortRange) {
    settingsManager.updateAdvancedSettings {
      it.copy(
        // null means default
        sshDynamicForwardingPortRange = value.takeIf { it != SshDefaults.defaultDynamicForwardingPortRange }
      )
    }
  }

  override fun onDaemonHealthReportingChange(value: Boolean) {
    // While reporting is forced off, the handler drops the change, so the stored flag keeps its
    // old value.
    if (!daemonHealthReportingForcedDisabled) {
      settingsManager.updateAdvancedSettings {
        it.copy(
          daemonHealthReportingEnabled = value
        )
      }
    }
  }

  override fun onUseDaemonSshClientChange(value: Boolean) {
    settingsManager.updateAdvancedSettings {
      it.copy(
        useDaemonSshClient = value
      )
    }
  }

  override fun loadAdditionalHeaderOnce() {
    // Runs on the app scope, not the UI scope.
    appCoroutineScope.launch {
      // Skips loading once a value is present, whether from an earlier load or from an edit.
      if (additionalHeaderValue.value == null) {
        val additionalHeaderName = state.value.additionalHeaderName
        // With no header name set, the value is taken as "" without reading
        // settingsManager.apiKeyHeaderValue.
        val loaded = if (additionalHeaderName.isNullOrEmpty()) {
          ""
        } else {
          settingsManager.apiKeyHeaderValue
        }
        // compareAndSet keeps a value the user typed while this load ran instead of overwriting
        // it.
        additionalHeaderValue.compareAndSet(null, loaded)
      }
    }
  }

  /**
   * Maps the stored settings plus the current header value to the view state; loggingLevel comes
   * from loggingProvider at the moment of mapping, not from the stored settings.
   */
  private fun SelfSettings.stateOf(
    commonOpenSshPathsProvider: CommonOpenSshPathsProvider,
    additionalHeaderValue: String?
  ): SettingsViewState.Advanced {
    // daemonHealthReporting shows false whenever reporting is forced off, even if the stored flag
    // is true, and is then locked.
    return SettingsViewState.Advanced(
      showInstalledBuild = advanced.showInstalledBuild,
      allowPatches = advanced.allowPatches,
      submitExceptionsAutomatically = advanced.submitExceptionsAutomatically,
      additionalHeaderName = advanced.apiKeyHeader,
      additionalHeaderValue = additionalHeaderValue,
      loggingLevel = loggingProvider.level,
      availableLoggingLevels = SettingsViewModel.Advanced.availableLoggingLevels,
      graphicsApi = internal.graphicsApi,
      httpLoggingVerbosity = advanced.httpLoggingVerbosity,
      availableHttpLoggingVerbosity = SettingsViewModel.Advanced.availableHttpLoggingVerbosity,
      userSelectedSshExecutable = advanced.userSelectedSshExecutable,
      sshExecutableLocations = commonOpenSshPathsProvider.paths,
      sshDynamicForwardingPortRange = advanced.sshDynamicForwardingPortRange ?: SshDefaults.defaultDynamicForwardingPortRange,
      daemonHealthReporting = LockableValue(
        value = advanced.daemonHealthReportingEnabled && !daemonHealthReportingForcedDisabled,
        isLocked = daemonHealthReportingForcedDisabled
      ),
      daemonSshClient = advanced.useDaemonSshClient
    )
  }
}
