package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.gateway.ui.AccountDropdownField
import com.jetbrains.toolbox.gateway.ui.ActionDescription
import com.jetbrains.toolbox.gateway.ui.UiPage
import com.jetbrains.toolbox.tools.image.ImageData
import java.io.Closeable
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Closeable, so the owner must call close() when the provider is dropped.
 */
interface DevEnvironmentProvider : Closeable {
  val id: DevEnvironmentProviderId
  val name: String
  val canCreateNewEnvironments: Boolean
  val isSingleEnvironment: Boolean

  val coroutineScope: CoroutineScope

  /**
   * Optional members like this default to null, so implementations override only what they show.
   */
  val icon: ImageData?
    get() = null
  val backgroundColors: BackgroundColors
  val islandLightColor: Color
  val islandDarkColor: Color

  val environments: StateFlow<List<DevEnvironment>>

  val noEnvironmentsIcon: ImageData?
    get() = null

  val noEnvironmentsDescription: String?
    get() = null

  /**
   * The default throws IllegalStateException, so only call this on providers that override it.
   */
  fun newEnvironmentPage(): UiPage =
    error("No UI for new environment available")
  fun overridePage(): UiPage? = null
  fun getExtraActions(): List<ActionDescription> = listOf()
  fun accountDropDown(): AccountDropdownField? = null
  fun handleUri(uri: URI)
  val diagnosticInfoCollector: DiagnosticInfoCollector?
}
