/*
 * Builds a remote-development provider from services taken from the ServiceLocator at
 * construction, offering two fixed environments, a new-environment page, extra plugin actions and
 * a diagnostic collector. The log-level action and the diagnostic collector share one
 * flightRecorder instance. overrideUiPage offers a fresh login page until confirmedDummyPage
 * becomes true.
 */
package com.jetbrains.toolbox.gateway.dummy

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.diagnostics.LogLevel
import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.AbstractRemoteProvider
import com.jetbrains.toolbox.api.remoteDev.ProviderVisibilityState
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.UiComponents
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.platform.image.ImageResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

class DummyRemoteProvider(private val serviceLocator: ServiceLocator) : AbstractRemoteProvider(name = "Dummy") {

  /**
   * Each service is looked up once, during construction, and reused for the provider's lifetime.
   */
  val scope = serviceLocator.getService(CoroutineScope::class.java)

  val i18n = serviceLocator.getService(LocalizableStringFactory::class.java)

  val components = serviceLocator.getService(UiComponents::class.java)

  val ui = serviceLocator.getService(ToolboxUi::class.java)

  val logger = serviceLocator.getService(Logger::class.java)

  val flightRecorder = DiagnosticFlightRecorder(logger)

  /**
   * flowOf emits this one list and then completes; both environments run on the provider's scope.
   */
  override val environments: Flow<LoadableState.Value<List<DummyEnvironment>>> = flowOf(
    LoadableState.Value(
      listOf(
        DummyEnvironment(id = "reachable", isReachable = true, coroutineScope = scope),
        DummyEnvironment(id = "unreachable", isReachable = false, coroutineScope = scope)
      )
    )
  )
  override val iconResource: ImageResource = DummyRemoteDevExtension.dummyLogo

  override val canCreateNewEnvironments: Boolean = true

  override val isSingleEnvironment: Boolean = false

  /**
   * Built once and returned on every read of newEnvironmentUiPage, unlike overrideUiPage, which
   * builds a new page on each read.
   */
  private val dummyPage = DummyPage(this, serviceLocator, i18n.pnotr("Dummy plugin new env - control demo"))

  override val newEnvironmentUiPage: UiPage
    get() = dummyPage

  override val additionalPluginActions: StateFlow<List<ActionDescription>> = SingleStateFlow(
    listOf<RunnableActionDescription>(
      AdditionalPluginActionOne(this),
      object : RunnableActionDescription {
          override val label: LocalizableString = i18n.pnotr("Report the log level")

          override fun run() {
            // Record a message at every level except OFF to populate the flight recorder.
            LogLevel.entries.filter { it != LogLevel.OFF }.forEach { level ->
              flightRecorder.record(level, "dummy plugin message at $level")
            }
            // Built before the launch, so it holds isEnabled results from the moment run() was
            // called, including OFF.
            val isEnabledReport = LogLevel.entries.joinToString(", ") {
              "$it=${logger.isEnabled(it)}"
            }
            // run() returns right after launching; the snackbar is shown from the provider's
            // scope.
            scope.launch {
              // Read inside the coroutine, so it shows the level when the coroutine runs, not when
              // run() was called.
              val levelReport = i18n.pnotr("Effective level: ${logger.effectiveLevel.value}")
              // The size comes from a snapshot taken after the records above were added.
              val report = i18n.pnotr("isEnabled: $isEnabledReport. Kept ${flightRecorder.snapshot().size} dropped messages.")
              ui.showSnackbar("dummyLogLevel", levelReport, report, i18n.pnotr("Close"))
            }
          }
        }
    )
  )

  override fun close() {
  }

  /**
   * Each read creates a new collector, but every collector wraps the same flightRecorder.
   */
  override val diagnosticInfoCollector: DiagnosticInfoCollector
    get() = DummyProviderDiagnosticInfoCollector(flightRecorder)

  override fun setVisible(visibilityState: ProviderVisibilityState) {
  }

  override val overrideUiPage: UiPage?
    get() {
      // Once confirmedDummyPage is true this returns null; until then each read makes a new
      // OverrideLoginPage.
      if (confirmedDummyPage) return null

      return OverrideLoginPage(
        this, serviceLocator, i18n.pnotr("Dummy Plugin Login")
      )
    }

  /**
   * Starts false, so the login page comes first; no code in this class sets it, and it is public
   * so other code can.
   */
  var confirmedDummyPage = false
}
