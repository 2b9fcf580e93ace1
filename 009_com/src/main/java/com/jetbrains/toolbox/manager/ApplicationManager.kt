/*
 * Declares the contract between the UI model and the work on installed tools. The model is
 * published through StateFlows, which always hold a current value, so a new collector gets the
 * latest one at once. Every action except declining a license agreement is a suspend function run
 * in the manager's own coroutine scope. Applications are addressed by an application type together
 * with a channel id; some calls take the type as ApplicationType and others as a plain String.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.LicenseAgreement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * The installed and available tools as the UI model shows them, and the actions on them (install,
 * update, uninstall, launch, settings, license agreements). Work runs in the manager's own scope.
 */
interface ApplicationManager : CoroutineScope {
  /**
   * The whole UI model; collectors see each new value the manager publishes.
   */
  val state: StateFlow<ModelJson>

  val checkingForUpdates: StateFlow<CheckingForUpdatesStatus>

  suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason)

  /**
   * A failed install comes back inside the Result rather than as an exception.
   */
  suspend fun installApplication(applicationType: ApplicationType, build: BuildNumber): Result<LocalFeedItem>

  suspend fun updateApplication(applicationType: ApplicationType, channelId: String)

  suspend fun uninstallApplication(applicationType: ApplicationType, channelId: String)

  suspend fun skipDefaultUpdateItem(applicationType: ApplicationType, channelId: String)

  suspend fun updateLocalApplication(applicationType: String, channelId: String)

  suspend fun activateApplication(applicationType: ApplicationType, channelId: String, subitem: ToolOpenItem.FeedItem?)

  suspend fun startApplication(applicationType: String, channelId: String, arguments: List<String>)

  suspend fun openProject(projectPath: String, item: OpenItem, openItems: Set<OpenItem>)

  suspend fun saveChannelSettings(applicationType: String, channelId: String, settingsJson: ChannelSettings)

  suspend fun applySettingsModel(applicationType: String, channelId: String, model: ToolSettingsModel)

  suspend fun resetToolSettings(applicationType: String, channelId: String)

  /**
   * The OS integration is passed in per call rather than held by the manager.
   */
  suspend fun openUserVmOptionsFile(applicationType: String, channelId: String, osIntegrationManager: OSIntegrationManager)

  suspend fun purgeOldVersions(scheduled: Boolean)

  suspend fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement)

  /**
   * Not suspending, so it can be called outside a coroutine.
   */
  fun declineLicenseAgreement(licenseAgreement: LicenseAgreement)
}
