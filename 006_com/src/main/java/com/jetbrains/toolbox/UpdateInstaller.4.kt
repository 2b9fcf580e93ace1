/*
 * Handles per-item commands: each public method finds a local item in userSession.localItems() by
 * application type and channel id, applies a change, then announces it. When the item is missing,
 * a message is shown through the notifier, except in notifySettingsChanged, which returns without
 * one. Changes go through feedbackSender or OsIntegrationHelper. If the feedback sender throws,
 * the method shows and logs an error and returns before any notification, so listeners only hear
 * of changes that succeeded.
 */
package com.jetbrains.toolbox

import c.a.Cl
import c.a.g.Ga
import com.jetbrains.toolbox.model.ChannelModel
import com.jetbrains.toolbox.model.ChannelSettings
import com.jetbrains.toolbox.model.LocalItem
import java.time.Instant
import java.util.Timer
import org.tinylog.kotlin.Logger
import org.xnap.commons.i18n.I18n

class UpdateInstaller(
    private val service: SecurityService,
    private val viewHolder: ViewHolder,
    private val channelModel: ChannelManager,
    private val downloader: Downloader,
    private val installer: Installer,
    private val userSession: UserSession,
    private val loggerFactory: Notifier,
    private val feedbackSender: FeedbackSender,
    private val observers: List<UpdateObserver>,
    private val checkIntervalMillis: Long,
) :
    UpdateTask, Cl {
    companion object {
        // Message table, filled in when the class is initialised.
        private lateinit var strings: Array<String>
    }

    private val timer: Timer = Timer()
    private val failureCount: CertificateFlowHolder<Unit> = CertificateFlowHolder()
    private var lastCheckTime: Instant? = null
    private val requestManager: CertificateFlowHolder<UpdateRequest> =
        CertificateFlowHolder()
    private val updateChecker: CertificateFlowHolder<UpdateEvent> = CertificateFlowHolder()
    private var retryCount: Int = 0
    private var lastUpdateTime: Instant? = null
    private var nextCheckDelay: Long = 0
    private var currentJob: Ga? = null

    suspend fun updateSettings(applicationType: String, channelId: String, settingsJson: ChannelSettings) {

        val localItem: LocalItem = userSession.localItems().findItem(applicationType, channelId)
            ?: run {
                loggerFactory.showError(strings[188])
                return
            }

        try {
            feedbackSender.applySettings(localItem.item(), settingsJson)
        } catch (e: Throwable) {
            // String plus a null message appends the text "null", so an exception without a
            // message still gives a non-empty error.
            val errorMsg: String = strings[58] + e.message
            loggerFactory.showError(errorMsg)
            Logger.info(errorMsg)
            return
        }

        // Reached only after applySettings returned normally. The refresh and the listener
        // notification below follow in that order.
        Logger.a(strings[179] + localItem.label() + strings[82] + settingsJson)

        val updateRequest: CachedStorage = localItem.item()

        downloader.refresh()

        notifyListeners(th(updateRequest, null))
    }

    suspend fun setCustomName(applicationType: String, channelId: String, customName: String) {

        val localItem: LocalItem = userSession.localItems().findItem(applicationType, channelId)
            ?: run {
                loggerFactory.showError(strings[188])
                return
            }

        // Renaming runs only for items that are neither external nor read-only. For the other two
        // kinds the method returns without a message or a notification.
        if (localItem.isExternal()) {

        } else if (localItem.isReadOnly()) {

        } else {

            try {
                val id: ContentLayout =
                    localItem.content()

                val settings =
                    wF(customName)

                feedbackSender.modify(id, settings)

            } catch (e: Throwable) {

                // The user sees a translated message from i18n, while the log line below carries
                // the item label and the exception text.
                val errorMsg: I18n =
                    i18n

                val formattedErrorMsg: String =
                    errorMsg.tr(
                        strings[37]
                    )

                loggerFactory.showError(formattedErrorMsg)

                Logger.info(
                    strings[97] +
                            localItem.label() +
                            strings[143] +
                            e.message
                )
                return
            }

            notifyListeners(td(localItem, null))
        }
    }

    suspend fun notifySettingsChanged(applicationType: String, channelId: String, model: ChannelModel) {

        // An unknown item ends the call quietly, with no user-facing error.
        val item: LocalItem = userSession.localItems().findItem(applicationType, channelId)
            ?: return

        // This local shadows the channelId parameter. It holds the item's storage object, which is
        // logged and handed to each observer.
        val channelId: CachedStorage = item.item()

        Logger.info(strings[193] + channelId + strings[17] + model)

        for (listener: UpdateObserver in observers) {
            // Each observer is wrapped on its own, so one that throws is logged and the rest still
            // run. publishChange is reached after every observer has been tried.
            try {
                listener.onSettingsChanged(channelId, model)
            } catch (e: Throwable) {
                Logger.error(e, strings[168] + e.message)
            }
        }
        publishChange(ChangeReason.CHANNEL_SETTINGS_UPDATED)
    }

    suspend fun applyOsIntegration(applicationType: String, channelId: String, osIntegrationManager: BaseInstaller) {

        val localItem =
            userSession.localItems().findItem(applicationType, channelId)
                ?: run {
                    loggerFactory.showError(strings[188])
                    return
                }

        // The helper does all the integration work. This method adds only the item lookup and the
        // missing-item message.
        OsIntegrationHelper.integrate(localItem, osIntegrationManager)
    }

}
