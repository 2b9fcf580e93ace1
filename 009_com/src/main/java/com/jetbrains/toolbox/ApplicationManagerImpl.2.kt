/*
 * Installs one build of an application from the remote feed, under an indeterminate progress that
 * `use` closes on every return. It finds the remote entry, then the install item for the build,
 * and stops early with a failure if either is missing or a required license is not yet accepted.
 * It then logs the start, runs `doInstallItem`, sets up channel settings and reports the outcome.
 * Cancellation is told apart from failure by the progress state, and failures may also raise a
 * notification.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.LocalizableString
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import com.jetbrains.toolbox.feed.orMax
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.io.IOException
import java.net.UnknownHostException
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    private val modelHolder: ModelHolder,
    private val progressManager: ProgressManager,
    private val locals: LocalApplications,
    private val settingsManager: SettingsManagerImpl,
    private val storageManager: StorageManagerImpl,
    private val notifications: Notifications,
    private val uiGlobalState: UIGlobalState,
    private val i18n: I18n
) : ApplicationManager, ProtocolHandler {

    override suspend fun installApplication(applicationType: ApplicationType, build: BuildNumber): Result<LocalFeedItem> {
        return progressManager.createProgress(trl("Installing…"), ActionProgress.ProgressType.INDETERMINATE, true, 1).use { progress ->
            val remote = modelHolder.model.value.findRemoteEntry(applicationType) ?: run {
                notifications.showErrorMessage(i18n.tr("Application not found"))
                return Result.failure(IllegalStateException("Item not found"))
            }

            val item = remote.findInstallItem(null, applicationType, build) ?: run {
                notifications.showErrorMessage(i18n.tr("Requested application version not found"))
                val error = "Failed to find item $applicationType $build"
                Logger.error(error)
                return Result.failure(IllegalStateException(error))
            }

            val licenseAgreement = item.remoteItem.licenseAgreement
            // A license blocks the install only when it is marked required and its full HTML is
            // not recorded as accepted by the storage manager.
            if (licenseAgreement?.required == true && !storageManager.isLicenseAgreementAccepted(licenseAgreement.fullHtml)) {
                // The swap happens only if the UI is in `Normal`, so a modal that is already open
                // is left alone, but the call fails either way.
                uiGlobalState.state.compareAndSet(
                    UIModalState.Normal,
                    UIModalState.LicenseAgreement(ToolAndItem(remote.toJSON(), item.remoteItem))
                )
                return Result.failure(IllegalStateException("License agreement not accepted"))
            }
            logInstallTool("started", progress.id, item.remoteItem.applicationType, item.remoteItem.build, false)
            try {
                val installedItem = doInstallItem(item, progress)

                // The root item's major version, passed through `orMax`, is handed to
                // `initChannelSettings` as the stable version, together with the global
                // auto-update setting.
                val stableVersion = remote.rootItem.majorVersion.orMax()
                val updateAutomatically = settingsManager.settings.value.tools.updateAllAutomatically
                initChannelSettings(installedItem, stableVersion, updateAutomatically)
                logInstallTool("finished", progress.id, item.remoteItem.applicationType, item.remoteItem.build, false, "succeeded")

                // `installApplicationCoroutine` is launched without waiting, so success is
                // returned before it finishes.
                launch { installApplicationCoroutine(remote) }
                Result.success(installedItem)
            } catch (e: Throwable) {
                Logger.error(e, e.message ?: "Unknown error")
                if (progress.state.value.isCanceled) {
                    logInstallTool("finished", progress.id, item.remoteItem.applicationType, item.remoteItem.build, false, "cancelled")
                } else {
                    logInstallTool("finished", progress.id, item.remoteItem.applicationType, item.remoteItem.build, false, "failed")
                    val cause = e.cause

                    // A failed proxy authentication gets no notification
                    val error: LocalizableString? = when {
                        // Only the cause of the exception is checked, and its message must match
                        // this exact text; any other IOException falls through to the generic
                        // message.
                        cause is IOException && cause.message == "Failed to authenticate with proxy" -> null
                        // An unknown host may come from proxy settings, so the proxy settings
                        // supply the message; when they give null, nothing is shown.
                        cause is UnknownHostException -> {
                            val settings = settingsManager.settings.value.proxy
                            settings.getThisProxyConnectionError()
                        }
                        else -> trl(
                            "Failed to install {{appName}}",
                            "appName" to item.remoteItem.presentableFullNameAndVersion
                        )
                    }
                    error?.let { notifications.showErrorMessage(it.localize(i18n)) }
                }
                Result.failure(e)
            } finally {
                // This runs after success or failure, but not after the early returns above, which
                // happen before the try block.
                locals.updateLocalFeed()
            }
        }
    }

}
