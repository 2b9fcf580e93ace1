/*
 * Shows a gift icon button in the header bar. A click logs a usage counter event, then opens the
 * what's-new screen for the current feed item. Last, for non-snapshot builds, it writes the
 * current build number into persisted storage.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen

import kotlinx.coroutines.flow.update

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Gift as gift

internal class MainHeaderBarWhatsNewButton(
  private val content: String,
  private val statisticsManager: StatisticsManager,
  private val navigator: Navigator,
  private val currentFeedItem: RemoteFeedItem?,
  private val storageManager: StorageManager,
  private val selfUpdates: UpdateInfo,
) {

  @Composable
  operator fun invoke() {
    IconButton(
      Icon.gift,
      2.25.unit,
      3.unit,
      content,
      onClick = { onWhatsNewClick(statisticsManager, navigator, currentFeedItem, storageManager, selfUpdates) },
    )
  }

  /**
   * Gets its inputs as parameters; the only caller passes the constructor's properties. The steps
   * run in order: log, navigate, then store.
   */
  private fun onWhatsNewClick(
    statisticsManager: StatisticsManager,
    navigator: Navigator,
    currentFeedItem: RemoteFeedItem?,
    storageManager: StorageManager,
    selfUpdates: UpdateInfo,
  ) {
    // The builder block fills the event fields: an open action by mouse from the header, with
    // selfUpdates.current attached through withSelf.
    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
      action = FusEnums.UIAction.OPEN
      generator = FusEnums.UIGenerator.MOUSE
      withSelf(selfUpdates.current)
      source = FusEnums.UISource.HEADER
    }
    // A null feed item is passed on to the screen unchanged. The later flow update retries the
    // copy until its compare-and-set succeeds, so only buildNumber changes and other stored fields
    // are kept.
    navigator.navigate(Screen.WhatsNewInCurrentApp(currentFeedItem))
    // Store the current build number, except for snapshot builds
    if (!Build.isSNAPSHOT) storageManager.storage.update { it.copy(buildNumber = Build.buildNumber) }
  }

}
