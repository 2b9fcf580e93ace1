/*
 * Declares the operations on tools, most of them keyed by an application type and a channel id:
 * installing, updating, downgrading, rolling back and uninstalling, plus settings, ordering,
 * project opening and starting. Every operation is a suspend function, and the manager is itself a
 * CoroutineScope. Its observable output is the current model and the update-check flag as
 * StateFlows, and three Slot-typed members carrying update reasons, tool items for license
 * acceptance and updated feed items.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface ApplicationManager : CoroutineScope {
    suspend fun activateApplication(applicationType: String, channelId: String, subitem: ToolOpenItem.FeedItem?)
    /**
     * Keyed by application type and build rather than by channel; success carries the resulting
     * LocalFeedItem, and any failure comes back inside the Result.
     */
    suspend fun installApplication(
        applicationType: String,
        build: String
    ): Result<LocalFeedItem>

    suspend fun uninstallApplication(applicationType: String, channelId: String)
    suspend fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement)
    suspend fun openProject(key: String, item: OpenItem, openItems: List<OpenItem>)
    suspend fun updateToolsInstallLocation(newInstallLocation: String)

    suspend fun skipDefaultUpdateItem(applicationType: String, channelId: String)
    suspend fun updateApplication(applicationType: String, channelId: String)
    suspend fun updateLocalApplication(applicationType: String, channelId: String)
    suspend fun updateAllInstalledApplications()
    suspend fun downgradeApplication(applicationType: String, channelId: String)
    suspend fun rollbackApplication(applicationType: String, channelId: String)
    suspend fun saveChannelSettings(applicationType: String, channelId: String, settingsJson: ChannelSettings)
    suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason)
    suspend fun reorderTools(toolKeys: List<ApplicationIdAndChannel>, key: String)
    suspend fun reorderSubitems(applicationType: String, channelId: String, subitemsPaths: List<String>)
    suspend fun applySettingsModel(applicationType: String, channelId: String, model: ToolSettingsModel)
    suspend fun openUserVmOptionsFile(applicationType: String, channelId: String, osIntegrationManager: OSIntegrationManager)
    suspend fun purgeOldVersions(scheduled: Boolean)

    /**
     * As a StateFlow it always holds a value, so callers can read the current ModelJson at once
     * and new collectors receive the latest one first.
     */
    val state: StateFlow<ModelJson>
    val checkingForUpdates: StateFlow<Boolean>

    val onModelUpdated: Slot<ModelUpdateReason>
    val askToAcceptLicenseAgreement: Slot<ToolAndItem>
    val onApplicationUpdated: Slot<LocalFeedItem>

    suspend fun startApplication(applicationType: String, channelId: String, arguments: List<String>)
}
