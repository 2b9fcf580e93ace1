/*
 * Composables for the What's New screens and the header entry point to them. WhatsNewInLatestApp
 * reads SelfUpdateViewModel state to show release notes for an available update, with a
 * Download/Update button and a restart dialog when the update reports blockers.
 * WhatsNewInCurrentApp shows the notes for the installed build. WhatsNewIcon shows a gift button
 * when notes exist for the current build, the user has not opened them yet and no update is
 * available. Clicking it opens WhatsNewInCurrentApp and writes the build number to storage, which
 * hides the icon on the next recomposition.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.components.RestartToUpdateDialog
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import kotlinx.coroutines.flow.update
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Gift as gift

@Composable
fun WhatsNewInLatestApp(selfUpdateViewModel: SelfUpdateViewModel) {
  val statisticsManager = LocalStatisticsManager.current

  val updateInfo by selfUpdateViewModel.state.collectAsState()
  // This screen only has meaning while an update exists, so once the collected state reports none,
  // it pops itself off the navigation stack.
  if (!updateInfo.updateAvailable) {
    val navigator = LocalNavigator.current
    navigator.back()
  }

  // Held across recompositions so the restart dialog below stays open until one of its callbacks
  // clears the flag.
  var restartToUpdateDialogVisible by remember {
    mutableStateOf(false)
  }

  View(
    title = ViewTitle(trl("What's New in {{appName}}", "appName" to updateInfo.nameAndVersion)),
    headerRightButtons = {
      val i18n = LocalI18n.current
      if (updateInfo.updateRunning) {
        // While an update runs, a loader replaces the button, and the row keeps the header at
        // least 3 units tall.
        Row(Modifier.heightIn(min = 3.unit), verticalAlignment = Alignment.CenterVertically) {
          Loader {
            whatsNewInLatestAppLoader(i18n, updateInfo)
          }
        }
      } else {

        // Both labels trigger the same onUpdate, so the only difference is the text: Update once
        // the download is done, Download before that.
        val title = if (updateInfo.updateDownloaded) {
          i18n.tr("Update")
        } else {
          i18n.tr("Download")
        }

        // Keyed on updateInfo among others, so each new state rebuilds the lambda and the logged
        // version matches what is on screen.
        val onUpdate: () -> Unit = remember(statisticsManager, updateInfo, selfUpdateViewModel) {
          {
            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
              action = FusEnums.UIAction.UPDATE
              generator = FusEnums.UIGenerator.MOUSE
              withSelf(updateInfo.version)
              source = FusEnums.UISource.TOOLBOX_SETTINGS
            }
            val result = selfUpdateViewModel.update(false)

            // The dialog opens only for HasBlockers. Any other result sets the flag to false,
            // which closes a dialog left open earlier.
            restartToUpdateDialogVisible = result == SelfUpdateViewModel.UpdateResult.HasBlockers
          }
        }

        Button(title, Modifier, true, true, onClick = onUpdate)


      }
    },
    isIndeterminate = updateInfo.updateAvailable || updateInfo.updateRunning
  ) {
    // The island has zero padding, so the notes content controls its own spacing.
    Island(contentPadding = PaddingValues()) {
      whatsNewInLatestAppIsland(updateInfo)
    }
  }


  // Composed after View, so the dialog draws over the screen while the flag is true.
  if (restartToUpdateDialogVisible) {
    RestartToUpdateDialog(
      userActiveConnectionsCount = updateInfo.activeConnectionsCount,
      inUserActiveToolsCount = updateInfo.nonIdleToolsCount,
      onRestartToUpdateNow = remember(selfUpdateViewModel) {
        {
          restartToUpdateDialogVisible = false
          // This is the dialog's restart-now path. It hides the dialog first, then repeats the
          // update call with the flag set to true instead of false.
          selfUpdateViewModel.update(true)
        }
      },
      onRestartToUpdateOnClose = remember {
        {
          // Closing only hides the dialog. No update call is made on this path.
          restartToUpdateDialogVisible = false
        }
      })
  }
}

/**
 * Shows the notes for the installed build from the name and notes passed in, with no update
 * controls and no dependency on the view model.
 */
@Composable
fun WhatsNewInCurrentApp(nameAndVersion: String, whatsNew: WhatsNew) {

  View(
    title = ViewTitle(trl("What's New in {{appName}}", "appName" to nameAndVersion)),
  ) {
    Island(contentPadding = PaddingValues()) {
      whatsNewInCurrentAppIsland(whatsNew)
    }
  }
}

@Composable
fun WhatsNewIcon(selfUpdateViewModel: SelfUpdateViewModel) {
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  val selfUpdates by selfUpdateViewModel.state.collectAsState()

  val storageManager = LocalStorageManager.current
  // Collected as state so that the storage write in the click handler recomposes this function,
  // which lets shouldShowWhatsNew hide the icon.
  val storageState = storageManager.storage.collectAsState()
  val storage = storageState.value;
  val lastShownVersion = storage.lastShownWhatsNewBuildNumber
  val whatsNewInCurrentVersion = selfUpdateViewModel.whatsNewInCurrentBuild

  // Example: notes exist, nothing was stored yet and no update is available, so it is shown. After
  // a click stores Build.buildNumber, lastShownVersion equals the current build, the less-than
  // test fails, and it is hidden.
  if (shouldShowWhatsNew(selfUpdates, whatsNewInCurrentVersion, lastShownVersion))
    TooltipArea(
        i18n.tr("What's new in version {{version}}", "version" to selfUpdates.currentVersion),
      ) {
        IconButton(
          Icon.gift,
          enabled = true,
          onClick = remember(
            statisticsManager,
            selfUpdates,
            navigator,
            whatsNewInCurrentVersion,
            storageManager
          ) {
            {
              statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
                withSelf(selfUpdates.currentBuildNumber)
                source = FusEnums.UISource.HEADER
              }

              navigator.navigate(
                Screen.WhatsNewInCurrentApp(
                  selfUpdates.currentNameAndVersion,
                  whatsNewInCurrentVersion
                )
              )



              // Snapshot builds never record the build number, so on them the icon stays visible
              // after it is opened.
              if (!Build.isSNAPSHOT) {
                // The update function from kotlinx.coroutines applies the copy atomically to the
                // state flow, and copy keeps every other stored field unchanged.
                storageManager.storage.update { storage -> storage.copy(lastShownWhatsNewBuildNumber = Build.buildNumber) }
              }
            }
          },
          tooltip = i18n.tr("What's new in version {{version}}", "version" to selfUpdates.currentVersion),
        )
      }
}

/**
 * Determines whether the "What's New" notification should be shown to the user.
 *
 * The notification is shown when:
 * - There is a "What's New" object for the current build.
 * - The user has not seen this "What's New" version before.
 * - No update is available for the application.
 *
 * @param selfUpdates The current state of the application update.
 * @param whatsNew The object containing the "What's New" information for the current version.
 * @param lastShownVersion The build number of the last viewed version.
 * @return `true` if the notification should be displayed, `false` otherwise.
 */
private fun shouldShowWhatsNew(
  selfUpdates: SelfUpdateViewState,
  whatsNew: WhatsNew?,
  lastShownVersion: BuildNumber?
): Boolean = (whatsNew != null) && ((lastShownVersion == null || lastShownVersion < Build.buildNumber) && !selfUpdates.updateAvailable)
