/*
 * Defines a source of development environments that owns a coroutine scope and must be released
 * through Closeable.close. Its state is published through StateFlows: the environment list, hints
 * and a loading flag that observers collect. Presentation members such as icons, empty-list and
 * loading texts, extra actions and the account dropdown have defaults of null or empty.
 * Implementations override only those they support, while handleUri, setVisible and the remaining
 * abstract members must be supplied.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.ThemeColor
import java.io.Closeable
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface DevEnvironmentProvider : Closeable {
  val id: DevEnvironmentProviderId
  val name: String
  val canCreateNewEnvironments: Boolean
  val isSingleEnvironment: Boolean

  val coroutineScope: CoroutineScope

  val icon: ImageResource?
    get() = null
  val backgroundColors: BackgroundColors
  val islandColors: ThemeColor

  /** Null until the provider has listed its environments once. */
  val environments: StateFlow<List<DevEnvironment>?>
  val environmentHints: StateFlow<List<EnvironmentHint>>
  val isLoading: StateFlow<Boolean>

  val noEnvironmentsIcon: ImageResource?
    get() = null

  val noEnvironmentsDescription: String?
    get() = null

  val noEnvironmentsCtaText: LocalizableString?
    get() = null

  val loadingEnvironmentsDescription: LocalizableString?
    get() = null

  /**
   * The default throws IllegalStateException through error(), so any provider that offers
   * environment creation has to override it.
   */
  fun newEnvironmentPage(): UiPage =
    error("No UI for new environment available")
  fun overridePage(): UiPage? = null
  val extraActions: StateFlow<List<ActionDescription>>
    get() = MutableStateFlow(listOf())
  fun accountDropDown(): AccountDropdownField? = null
  /**
   * Abstract with no default, so every provider decides itself which URIs it accepts.
   */
  fun handleUri(uri: URI)
  fun setVisible(visible: Boolean)
  val diagnosticInfoCollector: DiagnosticInfoCollector?
}
