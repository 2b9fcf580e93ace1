/*
 * Builds the terminal settings section from the stored settings and the result of an asynchronous
 * terminal discovery. Construction starts discovery through refresh, each result is written to
 * discovery, and every change of settings or discovery passes through createState into an eagerly
 * shared state. A user choice goes through onTargetChange, which rewrites the stored terminal
 * settings with withTarget, so the view updates through the settings flow rather than directly.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.interop.LINUX_CUSTOM_TERMINAL_ID
import com.jetbrains.toolbox.interop.TerminalCatalog
import com.jetbrains.toolbox.interop.TerminalDiscoveryResult
import com.jetbrains.toolbox.interop.TerminalLaunchTarget
import com.jetbrains.toolbox.interop.terminalLaunchTarget
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.TerminalSettings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

internal class LocalTerminalSettingsViewModel(
  private val terminalCatalog: TerminalCatalog,
  private val settingsManager: SettingsManager,
  private val uiCoroutineScope: CoroutineScope,
  private val os: Os = Os.current,
) : SettingsViewModel.Terminal {
  /**
   * A null value means no discovery has finished yet, and createState turns that into a null
   * section state.
   */
  private val discovery = MutableStateFlow<TerminalDiscoveryResult?>(null)

  /**
   * Sharing is eager, so state is computed even before anyone collects it, and it starts as null.
   */
  override val state: StateFlow<SettingsViewState.Terminal?> =
    combine(settingsManager.settings, discovery) { settings, discoveryResult ->
      createState(settings, discoveryResult)
    }.stateIn(uiCoroutineScope, SharingStarted.Eagerly, null)

  /**
   * The job is kept so that a later refresh can cancel a discovery still in flight.
   */
  private var discoveryJob: Job? = null

  /**
   * Initializers run in declaration order, so this block must stay below discoveryJob; otherwise
   * that field's null initializer would overwrite the job just launched.
   */
  init {
    refresh()
  }

  override fun onTargetChange(target: TerminalLaunchTarget) {
    settingsManager.updateSettings { settings ->
      settings.copy(terminal = settings.terminal.withTarget(target))
    }
  }

  override fun refresh() {
    // Cancelling first stops an older, slower discovery from overwriting a newer result.
    discoveryJob?.cancel()
    discoveryJob = uiCoroutineScope.launch {
      val result = terminalCatalog.discover()
      // If the job was cancelled while discover ran, this throws and the stale result is dropped.
      ensureActive()
      discovery.value = result
    }
  }

  private fun createState(
    settings: SelfSettings,
    discoveryResult: TerminalDiscoveryResult?,
  ): SettingsViewState.Terminal? {
    val terminalSettings = settings.terminal
    val target = terminalLaunchTarget(
      terminalSettings.selectedApplicationId,
      terminalSettings.customExecutable,
      os
    )
    val customExecutable = terminalSettings.customExecutable.orEmpty()
    // A custom executable is offered only on Linux.
    val customExecutableSupported = os == Os.Linux

    return when (discoveryResult) {
      null -> null
      is TerminalDiscoveryResult.Failed -> SettingsViewState.Terminal(
        applications = emptyList(),
        target = target,
        selectedUnavailable = false,
        discoveryFailed = true,
        customExecutableSupported = customExecutableSupported,
        customExecutable = customExecutable,
      )
      is TerminalDiscoveryResult.Found -> {
        val hasSomethingToChoose = discoveryResult.applications.isNotEmpty() || customExecutableSupported
        // The section is hidden only when nothing can be chosen and the target is Automatic. For
        // example, on a non-Linux system where no terminals are found, an Automatic target gives
        // null. A Selected target still shows the section, with selectedUnavailable set.
        if (!hasSomethingToChoose && target == TerminalLaunchTarget.Automatic) return null
        val applications = discoveryResult.applications.map {
          SettingsViewState.TerminalApplication(it.id, it.productName)
        }
        // selectedUnavailable is true only when a specific terminal was chosen but is missing from
        // the discovered list.
        SettingsViewState.Terminal(
          applications = applications,
          target = target,
          selectedUnavailable = target is TerminalLaunchTarget.Selected &&
            applications.none { it.id == target.terminalId },
          discoveryFailed = false,
          customExecutableSupported = customExecutableSupported,
          customExecutable = customExecutable,
        )
      }
    }
  }
}

/**
 * Automatic clears only the selected id and keeps any stored executable. Custom stores the Linux
 * custom id and the trimmed path, where a blank path becomes null; for example, "  /usr/bin/xterm
 * " becomes "/usr/bin/xterm", and "   " becomes null.
 */
internal fun TerminalSettings.withTarget(target: TerminalLaunchTarget) = when (target) {
    TerminalLaunchTarget.Automatic -> copy(selectedApplicationId = null)
    is TerminalLaunchTarget.Selected -> copy(selectedApplicationId = target.terminalId.value)
    is TerminalLaunchTarget.Custom -> copy(
        selectedApplicationId = LINUX_CUSTOM_TERMINAL_ID.value,
        customExecutable = target.executable.trim().takeIf { it.isNotEmpty() }
    )
}
