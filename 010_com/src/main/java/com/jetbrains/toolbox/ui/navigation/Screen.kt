/*
 * Describes each screen the app can show as one subclass of the sealed Screen type, so a `when`
 * over a Screen can cover every case. Screens that take no arguments are singleton objects, and
 * screens tied to a tool, environment, service or message carry that data in their constructor.
 * Each screen exposes a string id, which its getter rebuilds from the fields on every read, and an
 * allowNavigation flag fixed when the object is built. Settings and NewAvailableTool also hold
 * Compose state seeded from constructor arguments, so the UI can change the selected tab later
 * without creating a new screen.
 */
package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.ui.views.tools.available.ToolOverviewTabs
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData

/**
 * All application screens. Used to navigate between views.
 */
sealed class Screen(val allowNavigation: Boolean = true) {
    /**
     * Ids come from fixed text or interpolated fields, so two screens of different kinds can share
     * an id when their strings match, such as a ModalAction and a ServiceOverview built from the
     * same text.
     */
    abstract val id: String

    data object WhatsNewInApp : Screen() {
        override val id get() = "What's New in Toolbox App"
    }

    /** General settings screen. */
    class Settings(
        private val devEnvironmentId: DevEnvironmentId? = null,
        private val initialSelectedTab: SettingsTabs = SettingsTabs.Settings,
        private val initialHighlightedField: FormFields = FormFields.None,
        val navigateBackOnLogin: Boolean = false
    ) : Screen() {
        /**
         * Held in mutableStateOf, so composables that read it recompose when it is reassigned; the
         * constructor value is only its starting tab.
         */
        internal val observableSelectedTab: MutableState<SettingsTabs> = mutableStateOf(initialSelectedTab)
        internal val observableHighlightedField: MutableState<FormFields> = mutableStateOf(initialHighlightedField)
        override val id get() = "Toolbox App Settings"
    }

    /**
     * A plain class, so two instances with the same data are not equal, although both give the id
     * of data.channelId.
     */
    class InstalledToolMeta(private val devEnvironmentId: DevEnvironmentId?, val data: InstalledToolData) : Screen() {
        override val id get() = data.channelId.toString()
    }

    class NewAvailableTool(
        val devEnvironmentId: DevEnvironmentId?,
        val toolId: ApplicationType,
        private val toolName: String,
        initialSelectedTab: ToolOverviewTabs = ToolOverviewTabs.Overview
    ) : Screen() {
        /**
         * Starts as Overview unless the caller passes another tab, and can change afterwards
         * through this state.
         */
        internal val observableSelectedTab: MutableState<ToolOverviewTabs> = mutableStateOf(initialSelectedTab)
        override val id get() = "Available $toolId"
    }

    class NewToolVersions(val devEnvironmentId: DevEnvironmentId?, val toolId: ApplicationType, private val toolName: String) : Screen() {
        override val id get() = "Versions of $toolId"
    }

    /** What's new in particular version view. */
    class WhatsNewInCurrentApp(val nameAndVersion: String, val whatsNew: WhatsNew?) : Screen() {
        override val id get() = "What's New in $nameAndVersion"
    }

    /**
     * The id uses distributionId's toolId and buildNumber, so each build of a tool gets a distinct
     * id, whereas toolName and devEnvironmentId do not affect it.
     */
    class WhatsNewInAvailableTool(val distributionId: DistributionId, private val toolName: String, val devEnvironmentId: DevEnvironmentId?) :
        Screen() {
        override val id get() = "What's New in available ${distributionId.toolId} ${distributionId.buildNumber}"
    }

    /**
     * channelId, displayForUpdate and devEnvironmentId are left out of the id, so the same
     * installed build opened for two environments yields equal ids.
     */
    class WhatsNewInInstalledTool(private val toolName: String, private val toolVersion: String, private val toolBuildNumber: BuildNumber, val channelId: ChannelId,
        val displayForUpdate: Boolean, val devEnvironmentId: DevEnvironmentId?) : Screen() {
        override val id get() = "What's New in installed $toolName $toolVersion build $toolBuildNumber"
    }

    class TestWhatsNew : Screen() {
        override val id get() = "Test whats_new.html"
    }

    /**
     * The fully qualified type is needed here because, inside this nested class, the bare name
     * LicenseAgreement would refer to the class itself.
     */
    class LicenseAgreement(val licenseAgreement: com.jetbrains.toolbox.feed.LicenseAgreement, val toolName: String) :
        Screen() {
        override val id get() = "License Agreement for $toolName"
    }

    class GatewayEnvironment(private var devEnvironmentId: DevEnvironmentId) : Screen(allowNavigation = true) {
        override val id get() = "GatewayEnvironment-$devEnvironmentId"
    }

    data object GatewayPlugins : Screen() {
        override val id: String get() = "GatewayPlugins"
    }

    class ProposeInstall(val toolBuild: ToolBuild) : Screen(allowNavigation = false) {
        override val id get() = "Install ${toolBuild.tool.applicationType} ${toolBuild.build.id}"
    }

    class ModalAction(val message: String) : Screen(allowNavigation = false) {
        /**
         * The message text itself becomes the id, so an empty message gives an empty id.
         */
        override val id get() = message
    }

    data object KitchenSink : Screen() {
        override val id get() = "Kitchen Sink"
    }

    data object Main : Screen() {
        override val id get() = "Main"
    }

    data object EndUserAgreement : Screen(allowNavigation = false) {
        override val id get() = "JetBrains User Agreement"
    }

    data object Onboarding : Screen(allowNavigation = false) {
        override val id: String get() = "onboarding"
    }

    /**
     * As a data class its equality depends on devEnvironmentId, while its id stays the same for
     * every environment.
     */
    data class LeftoverIDEDirectories(private val devEnvironmentId: DevEnvironmentId?) : Screen() {
        override val id: String get() = "Leftover Directories"
    }


    data object ThirdParty : Screen() {
        override val id: String get() = "Third-Party Software List"
    }

    class ServiceOverview(val serviceId: String) : Screen() {
        override val id get() = serviceId
    }

    class ProposeEnterpriseConfig(val machineConfig: ToolboxEnterpriseMachineConfigSuggestion) : Screen(allowNavigation = false) {
        /**
         * The id is read through machineConfig.config on every access, so it follows whatever
         * companyName that object holds at that moment.
         */
        override val id: String get() = "Accept configuration from ${machineConfig.config.companyName}"
    }

    class GatewayProvider(val providerId: DevEnvironmentProviderId) : Screen() {
        override val id: String get() = "GatewayProvider-$providerId"
    }
}
