/*
 * Watches the settings flow and runs an enterprise-configured hook script, passing it the settings
 * path. A run happens only after settings first differ from their value at construction and then
 * stay unchanged for the debounce window. Each run checks that a hook path is configured, then
 * waits up to flagTimeout for the feature toggle, then calls the executor under scriptTimeout.
 * collectLatest cancels a pending check or run when a newer settings value arrives.
 */
package com.jetbrains.toolbox.enterprise.hooks

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settingsChangedHook
import com.jetbrains.toolbox.settings.AggregatedFeatureToggles
import com.jetbrains.toolbox.settings.SettingsManager
import kotlin.Result
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okio.Path
import org.tinylog.kotlin.Logger

private const val FLAGS_WAIT_TIMEOUT_SECONDS: Long = 30

/**
 * Runs the enterprise settings-changed hook after the Toolbox settings change.
 */
@Suppress("UNUSED")
class SettingsChangedHookRunner(
  settingsManager: SettingsManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val featureToggles: AggregatedFeatureToggles,
  private val settingsPath: Path,
  private val scriptExecutor: suspend (String, String) -> Result<Unit>,
  coroutineScope: CoroutineScope,
  private val debounce: Duration = 2.seconds,
  private val scriptTimeout: Duration = 1.minutes,
  private val flagTimeout: Duration = FLAGS_WAIT_TIMEOUT_SECONDS.seconds,
) {
  init {
    // Captured before launching so the current value the flow starts with is dropped. Once any
    // value differs, every later value passes, even one equal to this snapshot.
    val settingsAtStart = settingsManager.settings.value
    coroutineScope.launch {
      settingsManager.settings.dropWhile { it == settingsAtStart }.debounce(debounce).collectLatest {
        val hookPath = enterpriseConfigManager.config.value.settingsChangedHook
        if (hookPath == null) {
          Logger.debug("The settings-changed hook is not configured. Skipping.")
          return@collectLatest
        }

        if (!isHookPermitted()) return@collectLatest
        runHook(hookPath)
      }
    }
  }

  private suspend fun isHookPermitted(): Boolean {
    // A null result means the toggle lookup did not finish in time.
    val isEnabled = withTimeoutOrNull(flagTimeout) {
      featureToggles.contains(SettingsChangedHookEnabled)
    }
    when (isEnabled) {
      true -> Unit
      false -> Logger.debug("The settingsChangedHookEnabled flag is not enabled. Skipping the hook.")
      null -> Logger.warn("The settingsChangedHookEnabled flag did not resolve in $flagTimeout. Skipping the hook.")
    }
    // Only an explicit true permits the hook; both false and a timeout skip it.
    return isEnabled == true
  }

  private suspend fun runHook(hookPath: String) {
    Logger.info("Running the settings-changed hook $hookPath")
    val result = withTimeoutOrNull(scriptTimeout) {
      scriptExecutor(hookPath, settingsPath.toString())
    }
    // A null result means the timeout cancelled the executor.
    if (result == null) Logger.error("The settings-changed hook $hookPath timed out after $scriptTimeout")
  }
}
