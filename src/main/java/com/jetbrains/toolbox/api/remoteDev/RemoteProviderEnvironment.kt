package com.jetbrains.toolbox.api.remoteDev

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf

/**
 * One environment of a provider. [id] is unique among the provider's environments.
 */
abstract class RemoteProviderEnvironment(val id: String) {
  /**
   * The environment's state, reported by the provider.
   */
  abstract val state: StateFlow<RemoteEnvironmentState>

  /**
   * What is shown under the environment's name.
   */
  @Deprecated("The host shows the state and issues of the environment")
  abstract val description: StateFlow<EnvironmentDescription>

  /**
   * The provider's own actions for the environment.
   */
  open val actionsList: StateFlow<List<ActionDescription>> = MutableStateFlow(emptyList())

  /**
   * The host asks the environment to connect (true) or disconnect (false).
   */
  open val connectionRequest: MutableSharedFlow<Boolean> = MutableSharedFlow(replay = 1)

  /**
   * The environment's name; setting it renames the environment (the host does so only when
   * [supportedFeatures] holds CAN_RENAME).
   */
  @Deprecated("Use nameFlow")
  open var name: String
    get() = nameFlow.value
    set(value) {
      (nameFlow as? MutableStateFlow<String>)?.value = value
    }

  /**
   * The environment's name as it changes.
   */
  open val nameFlow: StateFlow<String> = MutableStateFlow(id)

  /**
   * A short text shown next to the name, or null.
   */
  open val secondaryInformation: String? = null

  open val supportedFeatures: Set<RemoteEnvironmentAbility> = emptySet()

  /**
   * The tabs of the environment's page.
   */
  open val pageTabs: List<TabDefinition> = listOf(TabDefinition.toolsTab(), TabDefinition.projectsTab())

  /**
   * The settings sections shown for the environment.
   */
  open val availableSettingsSections: Set<SettingsSection> = SettingsSection.entries.toSet()

  /**
   * Label and value pairs shown on the environment's page.
   */
  open val additionalEnvironmentInformation: Map<LocalizableString, String> = emptyMap()

  /**
   * Tells the environment how much of it the user sees.
   */
  abstract fun setVisible(visibilityState: EnvironmentVisibilityState)

  /**
   * Adds the provider's own files to a diagnostic bundle for this environment.
   */
  open val diagnosticInfoCollector: DiagnosticInfoCollector? = null

  /**
   * What keeps the environment from being used now, or null.
   */
  open val environmentIssueFlow: Flow<EnvironmentIssue?> = flowOf(null)

  /**
   * Run in order before each connection; one that throws stops it.
   */
  open val beforeConnectionHooks: List<BeforeConnectionHook> = emptyList()

  /**
   * Run after each disconnection.
   */
  open val afterDisconnectHooks: List<AfterDisconnectHook> = emptyList()

  /**
   * Deletes the environment, or null while it cannot be deleted.
   */
  open val deleteActionFlow: StateFlow<(() -> Unit)?> = MutableStateFlow(::onDelete)

  /**
   * The texts of the dialog that confirms deletion; null for the host's own.
   */
  open fun getDeleteEnvironmentConfirmationParamsLocalized(): LocalizedDeleteEnvironmentConfirmationParams? = null

  val deleteEnvironmentConfirmationParams: LocalizedDeleteEnvironmentConfirmationParams?
    get() = getDeleteEnvironmentConfirmationParamsLocalized()

  /**
   * What the host shows and connects to inside the environment.
   */
  abstract suspend fun getContentsView(): EnvironmentContentsView

  /**
   * Called after another client asked the environment's server to drop this connection.
   */
  open fun onConcurrentUserRequestedDisconnect() {
  }

  /**
   * Deletes the environment.
   */
  @Deprecated("Use deleteActionFlow")
  open fun onDelete() {
  }
}

/**
 * What the user sees of an environment: its status, its contents, or a backend connected to it.
 */
data class EnvironmentVisibilityState(
  val statusVisible: Boolean,
  val contentsVisible: Boolean,
  val isBackendConnected: Boolean,
)

/**
 * What the user sees of a provider.
 */
data class ProviderVisibilityState(val providerVisible: Boolean)

enum class RemoteEnvironmentAbility {
  /**
   * The environment can be renamed.
   */
  CAN_RENAME,

  /**
   * The host stays connected; the user cannot disconnect.
   */
  ALWAYS_CONNECTED,
}

enum class EnvironmentTabKind {
  TOOLS,
  PROJECTS,
}

/**
 * A tab of an environment's page.
 */
data class TabDefinition(val kind: EnvironmentTabKind) {
  companion object {
    fun toolsTab() = TabDefinition(EnvironmentTabKind.TOOLS)

    fun projectsTab() = TabDefinition(EnvironmentTabKind.PROJECTS)
  }
}

enum class SettingsSection {
  TOOLS,
  ADVANCED,
  PROXY,
  ABOUT_ENVIRONMENT,
}

/**
 * Run before the host connects to an environment; throwing [ConnectionCancelledException] cancels
 * the connection quietly.
 */
fun interface BeforeConnectionHook {
  fun beforeConnection()
}

/**
 * Run after the host disconnects from an environment; [isManual] when the user asked for it.
 */
interface AfterDisconnectHook {
  @Deprecated("Use afterDisconnect(isManual)")
  fun afterDisconnect() {
  }

  @Suppress("DEPRECATION")
  fun afterDisconnect(isManual: Boolean) {
    afterDisconnect()
  }
}

/**
 * Thrown by a [BeforeConnectionHook] to cancel the connection; the message is shown.
 */
class ConnectionCancelledException(message: String? = null) : Exception(message)

/**
 * The texts of the dialog that confirms deleting an environment.
 */
class LocalizedDeleteEnvironmentConfirmationParams(
  val title: LocalizableString,
  val message: LocalizableString,
  val confirmButtonText: LocalizableString,
  val cancelButtonText: LocalizableString,
)
