/*
 * Implements the application manager and protocol handler on top of the shared model, the local
 * application list, the pending-action registry and the progress manager. An update first looks up
 * the local entry in the current model snapshot and picks its default update item. It then claims
 * an action slot for that item through the pending registry, and only then runs the install. The
 * progress handle opened at the start wraps the whole flow, and use closes it on every exit,
 * including the early error returns.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.datamodel.ModelHolder
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    private val modelHolder: ModelHolder,
    private val locals: LocalApplications,
    private val catalog: Catalog,
    private val notifications: Notifications,
    private val progressManager: ProgressManager,
    private val pending: ApplicationPendingActions,
    private val overlay: OverlayMessageManager,
    private val inputRequestHolder: InputRequestHolder,
    private val origins: Origins,
    private val i18n: I18n
) : ApplicationManager, ProtocolHandler {
    // Re-installs the default update item of a local application, reporting to the user
    // when the entry, the version or a free action slot is missing.
    override suspend fun updateLocalApplication(
        applicationType: String,
        channelId: String
    ): Unit = progressManager.createProgress(trl("Updating…"), ActionProgress.ProgressType.INDETERMINATE, true, 1).use { progress ->
        val local = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        // The model's current value is read once, so later model changes do not affect this
        // lookup.
        if (local == null) {
            notifications.showErrorMessage(i18n.tr("Application not found"))
            return
        }

        Logger.info("Action: Re-install ${local.localItem}")
        val installItem = local.getDefaultUpdateItem()
        if (installItem == null) {
            notifications.showErrorMessage(i18n.tr("Requested application version not found"))
            return
        }

        // subscribe ties the progress to this local item and returns null when the slot is taken,
        // which the else branch treats as another action already running for the same channel and
        // application.
        val lifetime = pending.subscribe(local.localItem, progress)
        if (lifetime != null) {
            Logger.debug("Reinstalling $installItem")

            try {
                doUpdateLocalApplication(installItem, lifetime, local.rootItem.build)
            } finally {
                locals.updateLocalFeed()
                lifetime.close()
            }
        } else {
            Logger.error("Failed to re-install ${installItem.remoteItem.getPresentableFullNameAndVersion()}. Another action is running for the same channel and application.")
            notifications.showErrorMessage(i18n.tr("Failed to update {{appName}}", "appName" to installItem.remoteItem.getPresentableFullNameAndVersion()))
        }
    }
}
