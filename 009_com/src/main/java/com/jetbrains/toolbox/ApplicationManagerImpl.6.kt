/*
 * Looks up an installed application by type and channel in the current model, then acts on it:
 * starts it, resets its settings, applies a settings model, or opens its VM options file. A
 * missing entry makes the first three return silently, while opening VM options shows an error. A
 * reset holds a pending-action subscription inside a progress and sends two notifications through
 * the activation handlers, one after the other. Applying settings runs each section provider and
 * then schedules a refresh of the application list.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandlers
import com.jetbrains.toolbox.common.Progress.ProgressType.INDETERMINATE
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.datamodel.ModelHolder
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.datamodel.settings.IntelliJSettingsModelSectionProvider
import com.jetbrains.toolbox.datamodel.settings.SettingsModelSectionProvider
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
  internal val locals: LocalApplications,
  private val modelHolder: ModelHolder,
  private val notifications: Notifications,
  internal val progressManager: ProgressManager,
  internal val pending: ApplicationPendingActions,
  internal val activationHandlers: ApplicationHandlers,
  private val settingsModelSectionProviders: List<SettingsModelSectionProvider>,
  private val i18n: I18n,
) : ApplicationManager, ProtocolHandler {

  override suspend fun startApplication(applicationType: String, channelId: String, arguments: List<String>) {
    // The model's current value is read once, so a change made after this lookup does not affect
    // the started entry.
    val localEntry = modelHolder.model.value.findLocalEntry(applicationType, channelId) ?: return
    val localApplicationStarter = locals.run(localEntry.localItem)
    localApplicationStarter.start(arguments)
  }

  override suspend fun resetToolSettings(applicationType: String, channelId: String) {
    val localEntry = modelHolder.model.value.findLocalEntry(applicationType, channelId) ?: return
    val item = localEntry.localItem

    // The progress is indeterminate, and `use` closes it when the block ends, including on the
    // early return below.
    progressManager
      .createProgress(trl("Resetting…"), INDETERMINATE, true, 1L)
      .use { progress ->

        // A null subscription means another action currently holds the item
        val confirmation = pending.subscribe(item, progress)
        // Nothing has been sent to the application at this point, so bailing out here leaves its
        // settings untouched.
        if (confirmation == null) {
          Logger.error("Cannot reset settings for $item, because it is locked")
          notifications.showErrorMessage(i18n.tr("Cannot reset settings because another action is running."))
          return
        }
        Logger.info("Resetting $item settings")

        // Each call suspends, so the completion, which carries the subscription's confirmation, is
        // sent only after the reset notification call returns.
        activationHandlers.notifyApplicationAndSuspend(item.createResetSettingsNotification())
        activationHandlers.notifyApplicationAndSuspend(
          item.createResetSettingsCompletion(confirmation = confirmation)
        )
      }
  }

  override suspend fun applySettingsModel(applicationType: String, channelId: String, model: ToolSettingsModel) {
    val localEntry = modelHolder.model.value.findLocalEntry(applicationType, channelId) ?: return
    val localItem = localEntry.localItem

    Logger.info("Apply tool settings for $localItem to $model")

    // Each provider runs inside its own runCatching, so a failing section is logged and the
    // remaining providers still run.
    settingsModelSectionProviders.forEach { provider ->
      runCatching {
        provider.applyModelSettingsSection(localItem, model)
      }.onFailure {
        Logger.error(it, "Unable to apply section settings: ${it.message}")
      }
    }

    // The refresh is scheduled even when some or all providers failed.
    scheduleApplicationsListRefresh(ModelUpdateReason.CHANNEL_SETTINGS_UPDATED)
  }

  override suspend fun openUserVmOptionsFile(
    applicationType: String,
    channelId: String,
    osIntegrationManager: OSIntegrationManager
  ) {
    val mutableApplicationItem = modelHolder.model.value.findLocalEntry(applicationType, channelId)
    // This method, unlike the others here, tells the user when no matching entry exists.
    if (mutableApplicationItem == null) {
      notifications.showErrorMessage(i18n.tr("Application not found"))
      return
    }
    IntelliJSettingsModelSectionProvider.openChannelVmOptionsFile(mutableApplicationItem, osIntegrationManager)
  }
}
