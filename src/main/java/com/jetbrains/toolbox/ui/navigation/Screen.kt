package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.rhizome.ui.IdProvider
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.LicenseAgreement as ToolLicenseAgreement
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentTab
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.ui.views.tools.available.ToolOverviewTabs
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.MutableSharedFlow
import org.jetbrains.crystal.decorations.HighlightTarget

/**
 * When false, navigation away from this screen is not allowed.
 */
abstract class Screen(val allowNavigation: Boolean = true) {
  abstract val id: String

  /**
   * The key under which a screen's saveable state is kept while the screen is in the history, so
   * screens with the same id share it.
   */
  open val stateRestorationKey: Any get() = id

  /**
   * The title the screen has before its view sets one, or null when only the view knows it.
   */
  open val title: ViewTitle? get() = null

  /**
   * A screen opened from the sidebar. Navigating to one drops the back history.
   */
  interface TopLevelScreen

  /**
   * A screen of a remote development provider.
   */
  interface RemoteScreen {
    val providerId: DevEnvironmentProviderId
  }

  /**
   * A screen that may show the data of a remote environment instead of the local one; a null id
   * means the local machine.
   */
  interface RemoteEnvironmentScreen {
    val devEnvironmentId: DevEnvironmentId?
  }

  data object EndUserAgreement : Screen(false) {
    override val id = "JetBrains User Agreement"
  }

  data object FrontendToolsCleanup : Screen() {
    override val id = "Frontend Tools cleanup"
  }

  data class InstalledToolMeta(override val devEnvironmentId: DevEnvironmentId?, val data: InstalledToolData) : Screen(), RemoteEnvironmentScreen {
    /**
     * The id comes only from the channel, so two screens with different data for one channel share
     * it.
     */
    override val id = data.channelId.toString()
  }

  data object KitchenSink : Screen() {
    override val id = "Kitchen Sink"
  }

  data class LeftoverIDEDirectories(override val devEnvironmentId: DevEnvironmentId?) : Screen(), RemoteEnvironmentScreen {
    override val id = "Leftover Directories"
  }

  data class LicenseAgreement(
    val licenseAgreement: ToolLicenseAgreement,
    val toolName: String
  ) : Screen() {
    override val id = "License Agreement for $toolName"
  }

  data object Main : Screen(), TopLevelScreen {
    override val id = "Main"
  }

  data object Recents : Screen(), TopLevelScreen {
    override val id = "Recents"
    override val title get() = ViewTitle(trl("Projects"))
  }

  data class ModalAction(val message: String) : Screen(false) {
    /**
     * The message doubles as the id, so equal messages give equal ids.
     */
    override val id = message
  }

  data class NewAvailableTool(
    override val devEnvironmentId: DevEnvironmentId?,
    val toolId: ToolId,
    val toolName: String,
    val initialSelectedTab: ToolOverviewTabs = ToolOverviewTabs.Overview
  ) : Screen(), RemoteEnvironmentScreen {
    /**
     * The id leaves out toolName and the tab, so screens for the same toolId share an id even when
     * they are not equal.
     */
    override val id = "Available $toolId"
    /**
     * This state lives outside the primary constructor, so equals, hashCode and copy ignore it.
     * Two screens with different current tabs compare equal, and copy() starts again from
     * initialSelectedTab.
     */
    internal val observableSelectedTab: MutableState<ToolOverviewTabs> = mutableStateOf(initialSelectedTab)
  }

  data class NewToolVersions(override val devEnvironmentId: DevEnvironmentId?, val toolId: ToolId, val toolName: String) : Screen(), RemoteEnvironmentScreen {
    override val id = "Versions of $toolId"

    companion object {
      /** Like [WhatsNewInInstalledTool.create]: the environment is set only when both of its parts are given. */
      fun create(providerId: String?, environmentId: String?, toolId: ToolId, toolName: String): NewToolVersions {
        val devEnvironmentId = if (providerId != null && environmentId != null) {
          DevEnvironmentId(DevEnvironmentProviderId(providerId), environmentId)
        } else null
        return NewToolVersions(devEnvironmentId, toolId, toolName)
      }
    }
  }

  data class Onboarding(val isEnterpriseBlockedScreen: Boolean = false) : Screen(false) {
    override val id = "onboarding"
  }

  data class ProposeEnterpriseConfig(
    val configUrl: String,
    val cwmConnectionAfterJoin: Boolean = false
  ) : Screen(false) {
    override val id = "Accept configuration from $configUrl"
  }

  data class ProposeInstall(val toolBuild: ToolBuild, val channelId: ChannelId?) : Screen(false) {
    override val id = "Install ${toolBuild.tool.toolId} ${toolBuild.build.id}"
  }

  data class Settings(
    val initialSelectedTab: SettingsTabs = SettingsTabs.Settings,
    val initialHighlightedField: HighlightTarget? = null,
    val navigateBackOnLogin: Boolean = false
  ) : Screen() {
    /**
     * Every Settings instance shares this id whatever its tab, highlight or login flag, while
     * equals still tells them apart.
     */
    override val id = "Toolbox App Settings"
    /**
     * Like the highlighted field below, this state is outside the constructor, so it is not part
     * of equality or copy(). A copy falls back to the initial values.
     */
    internal val observableSelectedTab: MutableState<SettingsTabs> = mutableStateOf(initialSelectedTab)
    internal val observableHighlightedField: MutableState<HighlightTarget?> = mutableStateOf(initialHighlightedField)

    /**
     * Set once the view has asked for the initial highlight, so it is asked for only once per
     * screen instance.
     */
    var highlightConsumed: Boolean = false
  }

  data object TestWhatsNew : Screen() {
    override val id = "Test whats_new.html"
  }

  data object ThirdParty : Screen() {
    override val id = "Third-Party Software List"
  }

  data class UnhandledError(val error: Throwable) : Screen(false) {
    override val id = "Unhandled error"
  }

  data class Welcome(
    val channelId: ChannelId,
    val toolName: String,
    val versionName: String,
    val projectPath: String? = null,
  ) : Screen() {
    override val id = "Welcome to $channelId"
  }

  data object WhatsNewInApp : Screen() {
    override val id = "What's New in Toolbox App"
  }

  data class WhatsNewInAvailableTool(
    val distributionId: DistributionId,
    val toolName: String,
    override val devEnvironmentId: DevEnvironmentId?,
  ) : Screen(), RemoteEnvironmentScreen {
    override val id = "What's New in available ${distributionId.toolId} ${distributionId.buildNumber}"
  }

  data class WhatsNewInCurrentApp(val nameAndVersion: String, val whatsNew: WhatsNew?) : Screen() {
    override val id = "What's New in $nameAndVersion"
  }

  data class WhatsNewInInstalledTool(
    val toolName: String,
    val toolVersion: String,
    val toolBuildNumber: BuildNumber,
    val channelId: ChannelId,
    val displayForUpdate: Boolean,
    override val devEnvironmentId: DevEnvironmentId?,
    val whatsNew: WhatsNew? = null,
  ) : Screen(), RemoteEnvironmentScreen {
    override val id = "What's New in installed $toolName $toolVersion build $toolBuildNumber"

    companion object {
      /**
       * Builds the screen from plain strings, as links and deep links carry them. The environment
       * is set only when both of its parts are given.
       */
      fun create(
        toolName: String,
        toolVersion: String,
        toolBuildNumber: BuildNumber,
        channelId: String,
        displayForUpdate: Boolean,
        providerId: String?,
        environmentId: String?,
      ): WhatsNewInInstalledTool {
        val devEnvironmentId = if (providerId != null && environmentId != null) {
          DevEnvironmentId(DevEnvironmentProviderId(providerId), environmentId)
        } else null
        return WhatsNewInInstalledTool(toolName, toolVersion, toolBuildNumber, ChannelId(channelId), displayForUpdate, devEnvironmentId)
      }
    }
  }

  data object GatewayPlugins : Screen() {
    override val id = "GatewayPlugins"
  }

  data class GatewayAboutPlugin(val pluginId: PluginId, val pluginName: String) : Screen() {
    override val id = "GatewayAboutPlugin-${pluginId.id}"
  }

  class GatewayProvider(
    override val providerId: DevEnvironmentProviderId,
    newEnvFormExpansion: UIEvent.GatewayNewEnvFormExpansion = UIEvent.GatewayNewEnvFormExpansion.ExpandedIfNoEnvironments,
  ) : Screen(), RemoteScreen, TopLevelScreen {
    override val id = "GatewayProvider-$providerId"

    /**
     * Whether the form for a new environment starts expanded.
     */
    val initialExpanded: UIEvent.GatewayNewEnvFormExpansion = newEnvFormExpansion

    /**
     * The version of the provider's plugin the page was drawn with; the page sets it and draws
     * itself again when the plugin is updated.
     */
    val pluginVersion: MutableStateFlow<BuildNumber> = MutableStateFlow(BuildNumber.ZERO)

    /**
     * Asks a shown provider page to refresh; true expands the new-environment form.
     */
    val refresh: MutableSharedFlow<Boolean> = MutableSharedFlow(extraBufferCapacity = 1)
  }

  data class GatewayEnvironment(
    override val devEnvironmentId: DevEnvironmentId,
    val initialSelectedTab: GatewayEnvironmentTab = GatewayEnvironmentTab.Tools,
  ) : Screen(), RemoteScreen, RemoteEnvironmentScreen {
    override val id = "GatewayEnvironment-$devEnvironmentId"
    override val providerId: DevEnvironmentProviderId get() = devEnvironmentId.providerId
  }

  class GatewayUiPage(override val providerId: DevEnvironmentProviderId, val pageModel: GatewayUiPageViewModel) : Screen(), RemoteScreen {
    /**
     * Each page model is its own screen, so opening another page of the same provider is a step
     * in the history.
     */
    override val id = "GatewayUiPage-$providerId-${System.identityHashCode(pageModel)}"
  }

  class GatewayErrorMoreInfo(
    override val providerId: DevEnvironmentProviderId,
    val backgroundColors: BackgroundColors,
    val error: Throwable,
    val restartAction: () -> Unit,
  ) : Screen(), RemoteScreen {
    override val id = "GatewayErrorMoreInfo-$providerId"
  }

  data class Subscription(val subscriptionId: SubscriptionId, val toolName: String? = null) : Screen() {
    override val id = "Subscription $subscriptionId"
  }

  data class ServiceOverview(val serviceId: String) : Screen() {
    override val id = serviceId
  }

  /**
   * Drawn by the renderer registered under "patronus-build", which gets this screen.
   */
  data object PatronusBuild : Screen() {
    override val id = "patronus-build"
  }

  /**
   * The details of one MCP server or server template, drawn by the renderer registered under
   * "mcp-server-details", which gets [eid].
   */
  data class McpServerDetails(val eid: EID) : Screen() {
    override val id = "McpServerDetails-$eid"
  }

  /**
   * A screen drawn by the renderer registered in the entity store under [id].
   */
  data class RhizomeBacked(override val id: String) : Screen(), TopLevelScreen

  /**
   * A screen that shows one entity; its id comes from the entity, so each entity gets its own
   * screen and history entry.
   */
  class EntityScreen(val entity: Entity, private val idProvider: IdProvider<String>) : Screen() {
    override val id: String get() = idProvider.get()

    companion object {
      @Composable
      fun create(entity: Entity): EntityScreen = EntityScreen(entity, EntityScreenIdProvider.create(entity))
    }
  }
}
