package com.jetbrains.toolbox.api.remoteDev

import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.platform.image.ImageResource
import java.io.Closeable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The entry point of a remote development plugin: the host finds it by its class name or through
 * ServiceLoader and asks it for the provider.
 */
interface RemoteDevExtension {
  fun createRemoteProviderPluginInstance(serviceLocator: ServiceLocator): RemoteProvider
}

/**
 * A source of remote environments shown in the host.
 */
interface RemoteProvider : Closeable {
  /**
   * The name the host shows for the provider.
   */
  val name: String

  /**
   * The provider's environments, or Loading while it fetches them.
   */
  val environments: Flow<LoadableState<List<RemoteProviderEnvironment>>>

  /**
   * The provider's icon.
   */
  val iconResource: ImageResource?

  /**
   * Whether the user can add environments through [newEnvironmentUiPage].
   */
  val canCreateNewEnvironments: Boolean

  /**
   * Whether the provider has one environment only, shown without a list.
   */
  val isSingleEnvironment: Boolean

  /**
   * The page that adds an environment.
   */
  val newEnvironmentUiPage: UiPage

  /**
   * A page shown instead of the environments (a sign-in page, say), or null.
   */
  val overrideUiPage: UiPage?

  /**
   * The provider's own actions, shown in its menu.
   */
  val additionalPluginActions: StateFlow<List<ActionDescription>>

  /**
   * Adds the provider's own files to a diagnostic bundle.
   */
  val diagnosticInfoCollector: DiagnosticInfoCollector?

  /**
   * Tells the provider whether the user sees it.
   */
  fun setVisible(visibilityState: ProviderVisibilityState)
}

/**
 * A [RemoteProvider] with the host's defaults: no override page, no actions of its own.
 */
abstract class AbstractRemoteProvider(override val name: String) : RemoteProvider {
  override val canCreateNewEnvironments: Boolean
    get() = false

  override val isSingleEnvironment: Boolean
    get() = false

  override val overrideUiPage: UiPage?
    get() = null

  override val additionalPluginActions: StateFlow<List<ActionDescription>> = MutableStateFlow(emptyList())

  override val diagnosticInfoCollector: DiagnosticInfoCollector?
    get() = null

  override fun setVisible(visibilityState: ProviderVisibilityState) {
  }

  override fun close() {
  }
}

/**
 * The id of an environment of the plugin's provider.
 */
data class EnvironmentId(val value: String)
