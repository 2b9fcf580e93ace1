/*
 * Renders the header gift button. A click logs a What's New open event, navigates to the What's
 * New screen for the current name and version, and, outside snapshot builds, saves the current
 * build number in storage.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import kotlinx.coroutines.flow.update
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Gift as gift

/**
 * A gift icon button in the top header that shows the What's New page of the current build
 */
@Composable
fun MainHeaderBarGiftButton(
  content: String,
  statisticsManager: StatisticsManager,
  navigator: Navigator,
  whatsNewInCurrentVersion: WhatsNew,
  storageManager: StorageManager,
  selfUpdates: State<SelfUpdateViewState>
) {
  // The 2.25-unit icon sits inside a 3-unit button, which leaves 0.375 units of margin on each
  // side.
  IconButton(
    icon = Icon.gift,
    iconSize = 2.25.unit,
    buttonSize = 3.unit,
    label = content,
    onClick = {
      statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
        // The event records a mouse-driven open from the header, tagged with the running build
        // number.
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
        // The build number is read from selfUpdates when the click happens, not when the button is
        // composed.
        withSelf(selfUpdates.value.currentBuildNumber)
        source = FusEnums.UISource.HEADER
      }
      navigator.navigate(Screen.WhatsNewInCurrentApp(selfUpdates.value.currentNameAndVersion, whatsNewInCurrentVersion))
      if (!Build.isSNAPSHOT) {
        //mark the current WhatsNew page as visited in storage
        storageManager.storage.update { it.copy(buildNumber = Build.buildNumber) }
      }
    })
}
