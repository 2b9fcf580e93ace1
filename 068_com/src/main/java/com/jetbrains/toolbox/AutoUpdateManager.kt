/*
 * Watches the application model and, on each new value, decides whether to run automatic updates:
 * a self update of the running build when one exists and automatic installation is enabled,
 * otherwise updates of local entries marked for auto update. collectLatest cancels the handling of
 * an older model value when a newer one arrives. Updates run only when the connection check
 * passes; otherwise a message is logged instead.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class AutoUpdateManager(
  private val updateManager: UpdateManagerImpl,
  private val selfSettings: SettingsManager,
  private val applicationManager: ApplicationManagerImpl,
  private val progressManager: ProgressManager,
  private val pendingActions: ApplicationPendingActions,
  private val modelHolder: ApplicationManagerModelHolder,
  private val isUnrestrictedConnection: () -> Boolean
) :
  CoroutineScope {
  override val coroutineContext: CoroutineContext
    get() = SupervisorJob() + Dispatchers.IO

  init {
    launch {
      modelHolder.model
        .collectLatest {
          val controlToken = ApplicationManagerImpl.controlToken()
          // Returns early only when self update does not apply and no local entry has auto update;
          // for example, a release build with an update but automatic install off still proceeds
          // if one entry has auto update.
          if ((Build.isSNAPSHOT || !updateManager.hasUpdate() || !selfSettings.settings.value.update.installAutomatically) &&
            !it.localEntries.any { it.hasAutoUpdate() }
          ) {
            return@collectLatest
          }

          if (isUnrestrictedConnection ()) {
            // Reads the holder's current model value rather than the collected one.
            doAutoUpdate(modelHolder.model.value)
            if (controlToken != null) {
              Logger.info(modelStrings[1])
            }
          } else {
            Logger.info(modelStrings[1])
          }
        }
    }
  }

  private fun doAutoUpdate(
    model: ApplicationManagerModel
  ) {
    val controlToken = ApplicationManagerImpl.controlToken()
    // Self update takes priority: once it is launched, the method returns before any entry is
    // considered.
    if (!Build.isSNAPSHOT && updateManager.hasUpdate()) {
      if (selfSettings.settings.value.update.installAutomatically) {
        launch {
          updateManager.update(true)
        }
        return
      }
    }

    model.localEntries
      .forEach {
        if (!it.hasAutoUpdate()) {
          return@forEach
        }

        val entry = it
        // Entries without a default update item are skipped without logging.
        it.getDefaultUpdateItem()?.let { updateItem ->
          val localItem = it.localItem
          val fullName = localItem.feedItem.presentableFullNameAndVersion

          // Each entry's update runs in its own coroutine, so the loop does not wait for it to
          // finish.
          launch {
            val channelId = localItem.channelId
            Logger.info(progressStrings[6] + fullName + progressStrings[1] + channelId)

            progressManager
              .createProgress(i18n.tr(progressStrings[4]), ActionProgress.ProgressType.INDETERMINATE, true)
              .use { progress ->
                val pendingItem = pendingActions.subscribe(localItem, progress)
                // Without a pending item this entry's update is abandoned after logging an error,
                // and use still closes the progress.
                if (pendingItem == null) {
                  Logger.error(progressStrings[3] + fullName + progressStrings[5])
                  return@launch
                }

                applicationManager.updateApplication(entry, updateItem, pendingItem, true)
              }
          }
        }

        // a non-null control token stops after the first scheduled update
        if (controlToken != null) {
          return
        }
      }
  }

  companion object {
    private val modelStrings: Array<String> = arrayOf("", "")
    private val progressStrings: Array<String> = arrayOf("", "", "", "", "", "", "")
  }

}
