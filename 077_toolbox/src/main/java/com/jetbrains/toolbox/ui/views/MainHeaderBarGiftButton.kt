/*
 * Renders the header's gift icon button, with the content string as its hint. A click runs three
 * steps in order: it logs a What's New open event, navigates to the What's New screen for the
 * current app, and, unless Build.isSNAPSHOT is true, writes Build.buildNumber into stored
 * settings.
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

internal class MainHeaderBarGiftButton(
    private val content: String,
    private val statisticsManager: StatisticsManager,
    private val navigator: Navigator,
    private val whatsNewInCurrentVersion: WhatsNew,
    private val storageManager: StorageManager,
    private val selfUpdatesState: State<SelfUpdateViewState>
) {

    @Composable
    operator fun invoke() {
        IconButton(
            icon = Icon.gift,
            iconSize = 2.25.unit,
            hintPadding = 3.unit,
            hint = content,
            onClick = {
                statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                    action = FusEnums.UIAction.OPEN
                    generator = FusEnums.UIGenerator.MOUSE
                    withSelf(selfUpdatesState.value.currentBuildNumber)
                    source = FusEnums.UISource.HEADER
                }

                navigator.navigate(Screen.WhatsNewInCurrentApp(selfUpdatesState.value.currentNameAndVersion, whatsNewInCurrentVersion))

                if (!Build.isSNAPSHOT) {
                    // MutableStateFlow.update retries the copy if storage changes concurrently, so
                    // only buildNumber is replaced and other fields keep their latest values.
                    storageManager.storage.update { it.copy(buildNumber = Build.buildNumber) }
                }
            }
        )
    }
}
