/*
 * Gives the local machine a provider whose flows are set once at creation and never updated here:
 * no environments, no hints, never loading. Its only live state is its own coroutine scope, which
 * close cancels.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.ThemeColor
import com.jetbrains.toolbox.platform.ui.theme.unknownBackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.unknownIslandColors
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import org.tinylog.kotlin.Logger

/**
 * The local machine as a provider: the header lists it first and opens the Tools/Projects screen for it.
 * Its tools and projects are the program's own, so it has no environments.
 */
class LocalEnvironmentProvider(scope: CoroutineScope) : DevEnvironmentProvider {
  override val id: DevEnvironmentProviderId = DevEnvironmentProviderId.local
  override val name: String = "Local"
  override val canCreateNewEnvironments: Boolean = false
  override val isSingleEnvironment: Boolean = false
  /**
   * The SupervisorJob is a child of the given scope's job, so cancelling that scope also cancels
   * this one, but close cancels only this one. A failing child coroutine leaves its siblings
   * running. The given scope must hold a Job, or building the provider throws.
   */
  override val coroutineScope: CoroutineScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job))
  override val icon: ImageResource = jvmResourceReader("images/").image("local.svg")
  override val backgroundColors: BackgroundColors = unknownBackgroundColors
  override val islandColors: ThemeColor = unknownIslandColors
  /**
   * An empty list rather than null.
   */
  override val environments: StateFlow<List<DevEnvironment>?> = MutableStateFlow(emptyList())
  override val environmentHints: StateFlow<List<EnvironmentHint>> = MutableStateFlow(emptyList())
  override val isLoading: StateFlow<Boolean> = MutableStateFlow(false)
  override val diagnosticInfoCollector: DiagnosticInfoCollector? = null

  override fun handleUri(uri: URI) {
    // The link is logged and otherwise ignored.
    Logger.info { "The local provider takes no links: $uri" }
  }

  // Nothing of its own is shown or refreshed.
  override fun setVisible(visible: Boolean) {}

  override fun close() {
    // DevEnvironmentManagerImpl.removeProvider calls this once the provider is off its list.
    coroutineScope.cancel()
  }
}
