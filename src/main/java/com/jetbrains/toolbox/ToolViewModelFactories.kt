/*
 * Builds the view models for a single tool's screens: its metadata, its versions and two
 * what's-new views. Each function passes an id, plus collaborators read from a
 * ToolViewManagerImpl, to that implementation's suspend create function. The metadata and versions
 * builders take the same arguments, with isRemote set to false. The available-tool what's-new
 * builder takes a DistributionId and no name. The installed-tool one takes a ChannelId and the
 * tool settings manager in place of the license, snackbar and dialog collaborators.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.AvailableToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInInstalledToolViewModelImpl

// The local tool screens' view models, built from the manager's own collaborators.

internal suspend fun createAvailableToolMeta(toolId: ToolId, toolName: String, manager: ToolViewManagerImpl): AvailableToolMetaViewModel =
    AvailableToolMetaViewModelImpl.create(
        toolId,
        toolName,
        isRemote = false,
        manager.toolStateManager,
        manager.uiLicenseAgreementManager,
        manager.snackbarManager,
        manager.toolInstallationDialog,
        manager.i18nState,
        manager.coroutineScope,
    )

/**
 * Takes the same arguments as createAvailableToolMeta, so both views share one state manager and
 * scope.
 */
internal suspend fun createToolVersionsViewModel(toolId: ToolId, toolName: String, manager: ToolViewManagerImpl): ToolVersionsViewModel =
    ToolVersionsViewModelImpl.create(
        toolId,
        toolName,
        isRemote = false,
        manager.toolStateManager,
        manager.uiLicenseAgreementManager,
        manager.snackbarManager,
        manager.toolInstallationDialog,
        manager.i18nState,
        manager.coroutineScope,
    )

/**
 * Returns the concrete Impl type, not an interface.
 */
internal suspend fun createWhatsNewInAvailableToolViewModel(distributionId: DistributionId, manager: ToolViewManagerImpl): WhatsNewInAvailableToolViewModelImpl =
    WhatsNewInAvailableToolViewModelImpl.create(
        distributionId,
        manager.toolStateManager,
        manager.uiLicenseAgreementManager,
        manager.snackbarManager,
        manager.toolInstallationDialog,
        manager.i18nState,
        manager.coroutineScope,
    )

/**
 * displayForUpdate is handed through unchanged to the view model.
 */
internal suspend fun createWhatsNewInInstalledToolViewModel(channelId: ChannelId, displayForUpdate: Boolean, manager: ToolViewManagerImpl): WhatsNewInInstalledToolViewModel =
    WhatsNewInInstalledToolViewModelImpl.create(
        channelId,
        displayForUpdate,
        manager.toolStateManager,
        manager.toolSettingsManager,
        manager.i18nState,
        manager.coroutineScope,
    )
