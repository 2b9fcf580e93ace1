package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.ui.views.tools.available.ToolOverviewTabs
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import org.jetbrains.crystal.decorations.HighlightTarget

/**
 * When false, navigation away from this screen is not allowed.
 */
sealed class Screen(val allowNavigation: Boolean = true) {
  abstract val id: String

  data object EndUserAgreement : Screen(false) {
    override val id = "JetBrains User Agreement"
  }

  data class EnterpriseProxySettingsConfiguration(val configURL: String) : Screen() {
    override val id = "Enterprise Proxy Settings Configuration: $configURL"
  }

  data object FrontendToolsCleanup : Screen() {
    override val id = "Frontend Tools cleanup"
  }

  data class InstalledToolMeta(val data: InstalledToolData) : Screen() {
    /**
     * The id comes only from the channel, so two screens with different data for one channel share
     * it.
     */
    override val id = data.channelId.toString()
  }

  data object KitchenSink : Screen() {
    override val id = "Kitchen Sink"
  }

  data object LeftoverIDEDirectories : Screen() {
    override val id = "Leftover Directories"
  }

  data class LicenseAgreement(
    val licenseAgreement: com.jetbrains.toolbox.feed.LicenseAgreement,
    val toolName: String
  ) : Screen() {
    override val id = "License Agreement for $toolName"
  }

  data object Main : Screen() {
    override val id = "Main"
  }

  data class ModalAction(val message: String) : Screen(false) {
    /**
     * The message doubles as the id, so equal messages give equal ids.
     */
    override val id = message
  }

  data class NewAvailableTool(
    val toolId: ApplicationType,
    private val toolName: String,
    private val initialSelectedTab: ToolOverviewTabs = ToolOverviewTabs.Overview
  ) : Screen() {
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

  data class NewToolVersions(val toolId: ApplicationType, private val toolName: String) : Screen() {
    override val id = "Versions of $toolId"
  }

  data object Onboarding : Screen(false) {
    override val id = "onboarding"
  }

  data class ProposeEnterpriseConfig(
    val machineConfig: ToolboxEnterpriseMachineConfigSuggestion,
    val cwmConnectionAfterJoin: Boolean = false
  ) : Screen(false) {
    override val id = "Accept configuration from ${machineConfig.config.companyName}"
  }

  data class ProposeInstall(val toolBuild: ToolBuild) : Screen(false) {
    override val id = "Install ${toolBuild.tool.applicationType} ${toolBuild.build.id}"
  }

  data class ServiceOverview(val serviceId: String) : Screen() {
    override val id = serviceId
  }

  data class Settings(
    private val initialSelectedTab: SettingsTabs = SettingsTabs.Settings,
    private val initialHighlightedField: HighlightTarget? = null,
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
  }

  data object TestWhatsNew : Screen() {
    override val id = "Test whats_new.html"
  }

  data object ThirdParty : Screen() {
    override val id = "Third-Party Software List"
  }

  data object UnhandledError : Screen(false) {
    override val id = "Unhandled error"
  }

  data class Welcome(val channelId: ChannelId) : Screen() {
    override val id = "Welcome to $channelId"
  }

  data object WhatsNewInApp : Screen() {
    override val id = "What's New in Toolbox App"
  }

  data class WhatsNewInAvailableTool(
    val distributionId: DistributionId,
    private val toolName: String,
  ) : Screen() {
    override val id = "What's New in available ${distributionId.toolId} ${distributionId.buildNumber}"
  }

  data class WhatsNewInCurrentApp(val nameAndVersion: String, val whatsNew: WhatsNew?) : Screen() {
    override val id = "What's New in $nameAndVersion"
  }

  data class WhatsNewInInstalledTool(
    private val toolName: String,
    private val toolVersion: String,
    private val toolBuildNumber: BuildNumber,
    val channelId: ChannelId,
    val displayForUpdate: Boolean
  ) : Screen() {
    override val id = "What's New in installed $toolName $toolVersion build $toolBuildNumber"
  }
}
