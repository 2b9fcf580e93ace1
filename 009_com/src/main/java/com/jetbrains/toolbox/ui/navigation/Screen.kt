/*
 * Defines every navigation destination as a subtype of one sealed class. Each subtype holds the
 * data needed to show that destination and derives an `id` string from it on every read. Some
 * screens pass `allowNavigation = false`: the end-user agreement, the migration, modal action,
 * onboarding and both proposal screens. `AvailableTool`, `NewAvailableTool` and `Settings` keep
 * Compose `MutableState` on the instance, so any tab or highlighted-field choice lasts as long as
 * that screen object is kept.
 */
package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ToolAndItem
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.ui.views.tools.available.ToolOverviewTabs
import com.jetbrains.toolbox.viewmodel.DistributionId

/**
 * `allowNavigation` is fixed at construction. Objects pass it through the superclass call, and no
 * subtype can change it later.
 */
sealed class Screen(
    val allowNavigation: Boolean = true
) {
    /**
     * Identifies the screen.
     */
    abstract val id: String

    class AvailableTool(
        applicationId: ApplicationType,
        name: String,
        observableSelectedTab: MutableState<ToolOverviewTabs>,
    ) : Screen() {
        /**
         * These properties have private setters, and no shown code reassigns them, so from outside
         * they behave as read-only.
         */
        var applicationId: ApplicationType = applicationId
            private set
        private var name: String = name
        /**
         * This state is supplied by the caller, so several holders may share it.
         * `NewAvailableTool` instead creates its own.
         */
        internal var observableSelectedTab: MutableState<ToolOverviewTabs> = observableSelectedTab
            private set

        /**
         * The id is recomputed on each read from the `toString` of `applicationId` plus `name`.
         * Two instances with equal values give the same id, yet as a non-data class they are still
         * unequal objects.
         */
        override val id get() = "Available $applicationId $name"
    }

    object EndUserAgreement : Screen(allowNavigation = false) {
        override val id get() = "JetBrains User Agreement"
    }

    class InstalledToolMeta(val channelId: ChannelId) : Screen() {
        override val id get() = "$channelId"
    }

    class InstalledToolSettings(
        idAndChannel: ApplicationIdAndChannel,
        installedViaLink: Boolean,
    ) : Screen() {
        var idAndChannel: ApplicationIdAndChannel = idAndChannel
            private set
        var installedViaLink: Boolean = installedViaLink
            private set

        /**
         * The id joins the two parts with a hyphen, giving the form `applicationId-channelId`.
         */
        override val id get() = "${idAndChannel.applicationId}-${idAndChannel.channelId}"
    }

    object KitchenSink : Screen() {
        override val id get() = "Kitchen Sink"
    }

    object LeftoverIDEDirectories : Screen() {
        override val id get() = "Leftover Directories"
    }

    class LicenseAgreement(val toolAndItem: ToolAndItem) : Screen() {
        override val id get() = "License Agreement for ${toolAndItem.item.presentableFullNameAndVersionAndBuild}"
    }

    object Main : Screen() {
        override val id get() = "Main"
    }

    object MigrationTo2_0 : Screen(allowNavigation = false) {
        override val id get() = "Migration to 2.0"
    }

    /**
     * The message itself is the id, so two modal actions with the same text share one id.
     */
    class ModalAction(val message: String) : Screen(allowNavigation = false) {
        override val id get() = message
    }

    class NewAvailableTool(
        val toolId: ApplicationType,
        private val toolName: String,
        initialSelectedTab: ToolOverviewTabs = ToolOverviewTabs.Overview
    ) : Screen() {
        /**
         * A fresh state is seeded from `initialSelectedTab`, which defaults to `Overview`. Tab
         * changes therefore stay with this instance.
         */
        internal val observableSelectedTab: MutableState<ToolOverviewTabs> = mutableStateOf(initialSelectedTab)
        /**
         * `toolName` is left out of the id, so any two screens for the same `toolId` share an id,
         * unlike in `AvailableTool`.
         */
        override val id get() = "Available $toolId"
    }

    class NewLicenseAgreement(
        val licenseAgreement: com.jetbrains.toolbox.feed.LicenseAgreement,
        val toolName: String
    ) : Screen() {
        override val id get() = "License Agreement for $toolName"
    }

    class NewToolVersions(
        val toolId: ApplicationType,
        private val toolName: String,
    ) : Screen() {
        /**
         * Only `toolId` forms the id. `ToolVersions` also appends the name.
         */
        override val id get() = "Versions of $toolId"
    }

    class NewWhatsNewInAvailableTool(val distributionId: DistributionId) : Screen() {
        /**
         * The id uses only the `toolId` and `buildNumber` of the distribution.
         */
        override val id get() = "What's New in available ${distributionId.toolId} ${distributionId.buildNumber}"
    }

    class NewWhatsNewInInstalledTool(
        private val toolName: String,
        private val toolVersion: String,
        private val toolBuildNumber: BuildNumber,
        val channelId: ChannelId,
        val displayForUpdate: Boolean
    ) : Screen() {
        /**
         * `channelId` and `displayForUpdate` are not in the id, so screens that differ only in
         * those fields share one.
         */
        override val id get() = "What's New in installed $toolName $toolVersion build $toolBuildNumber"
    }

    object Onboarding : Screen(allowNavigation = false) {
        override val id get() = "onboarding"
    }

    class ProposeEnterpriseConfig(val machineConfig: ToolboxEnterpriseMachineConfigSuggestion) : Screen(allowNavigation = false) {
        /**
         * The id includes the company name from the suggested config, so it changes with the
         * proposal.
         */
        override val id get() = "Accept configuration from ${machineConfig.config.companyName}"
    }

    class ProposeInstall(val toolBuild: ToolBuild) : Screen(allowNavigation = false) {
        /**
         * The id pairs the application type with the build id of the proposed build.
         */
        override val id get() = "Install ${toolBuild.tool.applicationType} ${toolBuild.build.id}"
    }

    class ServiceOverview(val serviceId: String) : Screen() {
        override val id get() = serviceId
    }

    class Settings(
        private val initialSelectedTab: SettingsTabs = SettingsTabs.Settings,
        private val initialHighlightedField: FormFields = FormFields.None,
        val navigateBackOnLogin: Boolean = false,
    ) : Screen() {
        override val id get() = "Toolbox App Settings"
        /**
         * The initial tab and highlighted field only seed these states. Later changes go through
         * the states, while the constructor values stay as they were.
         */
        internal val observableSelectedTab = mutableStateOf(initialSelectedTab)
        internal val observableHighlightedField: MutableState<FormFields> = mutableStateOf(initialHighlightedField)
    }

    class TestWhatsNew : Screen() {
        override val id get() = "Test whats_new.html"
    }

    object ThirdParty : Screen() {
        override val id get() = "Third-Party Software List"
    }

    class ToolVersions(val applicationId: ApplicationType, private val name: String) : Screen() {
        /**
         * Unlike `NewToolVersions`, the name is part of the id here.
         */
        override val id get() = "Versions of $applicationId $name"
    }

    class WhatsNewInApp(val updateInfo: UpdateInfo) : Screen() {
        override val id get() = "What's New in ${updateInfo.nameAndVersion}"
    }

    class WhatsNewInAvailableTool(val toolVersion: ApplicationManagerModelRemoteFeedItem, val applicationId: ApplicationType) : Screen() {
        override val id get() = "What's New in available ${toolVersion.nameAndVersion} build ${toolVersion.build}"
    }

    class WhatsNewInCurrentApp(val currentFeedItem: RemoteFeedItem) : Screen() {
        override val id get() = "What's New in ${currentFeedItem.name} ${currentFeedItem.version}"
    }

    class WhatsNewInInstalledTool(
        val toolVersion: ApplicationManagerModelRemoteFeedItem,
        val applicationIdAndChannel: ApplicationIdAndChannel,
        val isDetected: Boolean,
        val installedViaLink: Boolean,
    ) : Screen() {
        /**
         * `applicationIdAndChannel`, `isDetected` and `installedViaLink` are not in the id, so
         * they never set installed What's New screens apart by id.
         */
        override val id get() = "What's New in installed ${toolVersion.nameAndVersion} build ${toolVersion.build}"
    }
}
