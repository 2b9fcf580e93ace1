/*
 * UpdateManager installs items and adjusts update settings. installPending resets the API client,
 * then installs each local item of the current session that is not yet installed, each under its
 * own hidden progress handle that is closed whether the install succeeds or fails. installFeedItem
 * installs one feed item under an indeterminate progress, applies it to the default channel, and
 * reports failures to the user. checkForUpdates sets the auto-update flag on the channel of every
 * installed item.
 */
package com.jetbrains.toolbox

import c.a.Cl
import c.a.g.Ga
import com.jetbrains.toolbox.model.ChannelInfo
import com.jetbrains.toolbox.model.FeedItem2
import org.tinylog.kotlin.Logger

internal class UpdateManager(
    private val installer: CacheStore,
    private val configuration: AppConfiguration,
    private val storage: ChannelManager,
    private val downloader: Downloader,
    private val settings: SettingsManager,
    private val catalog: UserSession,
    private val dialogService: Notifier,
    private val cleaner: ConfigLoader,
    private val cache: ApiClient,
    private val notifier2: AppLauncher,
    private val config: Analytics,
    private var mutex: Ga,
    private val actionRunner: FeedbackSender
) : InstallerService, Cl {
    private companion object {
        private val F: Array<String>
    }

    // Installs every local item that is not installed yet.
    suspend fun installPending() {
        cache.onReset()
        val channels = catalog.currentState().localItems
        if (channels.isEmpty()) return
        Logger.info(F[34])
        channels.forEach {
            if (it.isInstalled) return@forEach

            // A null progress skips this item without installing it, and the loop goes on.
            val pr = config.createProgress(it.item, F[175], Priority.HIDDEN) ?: run {
                Logger.c(F[127] + it.item + F[195])
                return@forEach
            }

            val item = it.item
            Logger.a(F[59] + item.id)
            try {
                installInBackground { item.install() }
                Logger.a(F[90] + item)
            } catch (e: Throwable) {
                // The finally closes the progress even if logging throws, and the return skips the
                // later close so it runs only once.
                try {
                    Logger.error(e, F[26] + item + e.message)
                } finally {
                    Logger.a(F[183])
                    pr.close()
                }
                return@forEach
            }

            Logger.a(F[172])
            pr.close()
        }
        Logger.info(F[133])
    }

    override fun isFeedItemIgnored(feedItem: FeedItem2): Boolean {
        return !FeedTypes.isKnown(feedItem.type)
    }

    override suspend fun installFeedItem(feedItem: FeedItem2)  {
        val request = InstallRequest(null, feedItem, null)
        val title: String = i18n.tr(F[189])
        val pr = cleaner.startProgress(title, Priority.INDETERMINATE)
        try {
            val installed = installItem(request, pr)
            applyStableUpdate(installed, ChannelInfo.defaultChannel(), false)
        } catch (e: Throwable) {
            // Errors are logged and shown, not rethrown, and the finally always refreshes the
            // store and closes the progress.
            Logger.c(e.message ?: e.toString())
            dialogService.showError(e.message ?: e.toString())
        } finally {
            installer.refresh()
            pr.close()
        }
    }
    suspend fun checkForUpdates(autoUpdate: Boolean) {
        val items = installer.installedItems()
        for (item in items) {
            // copy changes only autoUpdate and keeps the channel's other settings.
            actionRunner.updateSettings(item.channel) { it.copy(autoUpdate = autoUpdate) }
        }
    }
}
