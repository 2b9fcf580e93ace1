/*
 * Updates one installed application inside a manager that also handles protocol requests. The
 * update installs the remote item through the local applications store, records the new build in
 * the channel settings, informs the activation handlers and the active-applications handler, runs
 * the post-install step and shows a notification. Each attempt is logged as started and later
 * finished as cancelled, failed or succeeded. A failure ends with a null result and, for manual
 * updates only, may show an error message chosen from the exception's cause.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandlers
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.LocalizableString
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.io.IOException
import java.net.UnknownHostException
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

internal class ApplicationManagerImpl(
  val locals: LocalApplications,
  private val notifications: Notifications,
  private val settings: ChannelSettingsManager,
  private val settingsManager: SettingsManagerImpl,

  internal val activationHandlers: ApplicationHandlers,
  private val localApplicationsActiveHandler: LocalApplicationsActiveHandler,
  private val i18n: I18n
) : ApplicationManager, ProtocolHandler {


  /**
   * Returns the installed item on success, or null when the install throws, whether it was
   * cancelled or failed.
   */
  private suspend fun doUpdateApplication(local: ApplicationManagerModelLocalEntry,
                                          installItem: InstallItem,
                                          progress: ActionProgress,
                                          isAutoUpdate: Boolean,
                                          isUpdateAll: Boolean = false): LocalFeedItem? {

    // The install result is split into the new local item and the patch outcome, which is logged
    // only on success.
    val (result, patchOutcome) = runCatching {
      logUpdateTool("started", progress.id,
                    local.localItem.applicationType,
                    local.rootItem.build,
                    installItem.remoteItem.build,
                    isUpdateAll = isUpdateAll,
                    isAutoUpdate = isAutoUpdate)
      locals.install(installItem, local.channel, progress, activationHandlers)
    }.getOrElse { ex ->
      val isCanceled = progress.state.value.isCanceled()
      val tr: LocalizableString? = if (isCanceled) {
        // in case it was cancelled, don't report an error
        logUpdateTool("finished", progress.id,
                      local.localItem.applicationType,
                      local.rootItem.build,
                      installItem.remoteItem.build,
                      result = "cancelled",
                      isUpdateAll = isUpdateAll,
                      isAutoUpdate = isAutoUpdate)
        null
      }
      else {
        logUpdateTool("finished", progress.id,
                      local.localItem.applicationType,
                      local.rootItem.build,
                      installItem.remoteItem.build,
                      result = "failed",
                      isUpdateAll = isUpdateAll,
                      isAutoUpdate = isAutoUpdate)
        Logger.error("Failed to update application: " + ex.message)

        if (!isAutoUpdate) {
          // Only the cause is inspected, not the thrown exception itself; a null cause matches
          // neither type check and falls through to the generic message.
          ex.cause.let {
            when {
              // A proxy authentication failure maps to null, so no error notification is shown for
              // it.
              it is IOException && it.message == "Failed to authenticate with proxy" -> null
              it is UnknownHostException -> {
                return@let (settingsManager.settings.value as SelfSettings).proxy.getThisProxyConnectionError()
              }
              else -> trl("Failed to update {{appName}}", "appName" to local.rootItem.presentableFullNameAndVersion)
            }
          }
        }
        else {
          null
        }
      }

      tr?.also { notifications.showErrorMessage(it.localize(i18n)) }
      // This returns from the whole method, not just the lambda, because getOrElse is inline.
      return null
    }

    Logger.debug("Application $installItem installed")

    settings.updateSettings(result.channel) {
      val new = installItem.remoteItem.build
      val old = it.currentlyInstalledBuild

      // The same settings object is returned when the build already matches, so only a changed
      // build is written into a copy.
      if (it.currentlyInstalledBuild != new) {
        Logger.debug("Setting currently installed build to $new from the remote item which has build ${installItem.remoteItem.build} and was ${old}")
        it.copy(currentlyInstalledBuild = installItem.remoteItem.build)
      }
      else it
    }

    // Let the activation handlers know about the updated application
    activationHandlers.notifyApplicationAndSuspend {
      it.onApplicationUpdated(result, local, progress)
    }
    localApplicationsActiveHandler.onAppUpdate(result)
    applyPostInstallStep(result, progress)
    logUpdateTool("finished", progress.id,
                  local.localItem.applicationType,
                  local.rootItem.build,
                  installItem.remoteItem.build,
                  result = "succeeded",
                  isUpdateAll = isUpdateAll,
                  isAutoUpdate = isAutoUpdate,
                  patch = patchOutcome.toString())

    // The success message uses the remote item's name and version, not those of the build that was
    // replaced.
    val s = i18n.tr("{{toolName}} installed", "toolName" to installItem.remoteItem.getPresentableFullNameAndVersion())
    notifications.showInfoMessage(s)
    return result

  }
}
