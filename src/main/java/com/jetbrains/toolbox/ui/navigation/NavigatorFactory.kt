/*
 * Builds and caches one navigator per window, wiring it to the screen manager's choice of first
 * screen, the stored main-page tab and the shared stack storage. Its after-navigate callback turns
 * leaving certain screens into CLOSE usage counters.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import java.util.concurrent.ConcurrentHashMap

class NavigatorFactory(
    private val screenManager: ScreenManager,
    private val storageManager: StorageManager,
    private val navigationStackStorage: NavigationStackStorage,
    private val statisticsManager: StatisticsManager
) {

    /**
     * Keyed by window; a window keeps its first navigator for all later calls.
     */
    private val navigators = ConcurrentHashMap<WindowId, Navigator>()

    fun createNavigator(windowId: WindowId, initialScreen: Screen?): Navigator {
        // For a window already in the map the initialScreen argument is ignored and the existing
        // navigator is returned, though resetBlockingScreen still runs on it.
        return navigators.getOrPut(windowId) {
            val screen = screenManager.initialScreen(initialScreen)
            // Saved history is restored only when the caller asked for no specific screen and the
            // screen manager has no initial screen of its own, so any explicit start screen wins
            // over history.
            val restoreStack = initialScreen == null && screenManager.initialScreenOrNull(null) == null
            // The callback looks only at the screen being left. Leaving Settings logs
            // selfSettings. The three what's-new screens log whatsNew, adding the tool id and
            // build for a tool and the app's own build number for the current app. Third-party and
            // leftover-directory screens log their own counters, and any other screen logs
            // nothing.
            NavigatorImpl(
                initialScreen = screen,
                selectedMainPageTab = storageManager.storage.value.selectedMainPageTab,
                onAfterNavigate = {
                    if (it.from is Screen.Settings) {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                            this.action = FusEnums.UIAction.CLOSE
                            this.generator = it.generator
                        }
                    } else if (it.from is Screen.WhatsNewInAvailableTool) {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            this.action = FusEnums.UIAction.CLOSE
                            this.generator = it.generator
                            // The smart cast on it.from gives access to the distribution of the
                            // tool whose notes were shown.
                            this.withTool(
                                it.from.distributionId.toolId,
                                it.from.distributionId.buildNumber
                            )
                        }
                    } else if (it.from is Screen.WhatsNewInApp) {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            this.action = FusEnums.UIAction.CLOSE
                            this.generator = it.generator
                        }
                    } else if (it.from is Screen.WhatsNewInCurrentApp) {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            this.action = FusEnums.UIAction.CLOSE
                            this.generator = it.generator
                            this.withSelf(Build.buildNumber.value)
                        }
                    } else if (it.from is Screen.ThirdParty) {
                        statisticsManager.logger.log(
                            Fus.Counters.UI.thirdPartySoftware,
                            FusEnums.UIAction.CLOSE,
                            it.generator
                        )
                    } else if (it.from is Screen.LeftoverIDEDirectories) {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                            this.action = FusEnums.UIAction.CLOSE
                            this.generator = it.generator
                        }
                    }
                },
                windowId = windowId,
                navigationStackStorage = navigationStackStorage,
                restoreStackIfAvailable = restoreStack,
            )
        }.also(screenManager::resetBlockingScreen)
    }
}
