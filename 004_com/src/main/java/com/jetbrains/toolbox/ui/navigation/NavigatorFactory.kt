/*
 * Builds one Navigator per window and caches it by WindowId. Each navigator gets its start screen,
 * the main-page tab saved in storage, and a navigationDone callback. That callback logs a CLOSE
 * usage event when the user leaves certain screens. A repeat call for the same window returns the
 * cached navigator, and that call's initialScreen and registrySaver are not used. The blocking
 * screen is still reset on every call.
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
    private val statisticsManager: StatisticsManager,
) {
    /**
     * Nothing in this class removes entries, so each navigator lives as long as the factory.
     */
    private val navigators = ConcurrentHashMap<WindowId, Navigator>()

    fun createNavigator(
        windowId: WindowId,
        initialScreen: Screen?,
        registrySaver: () -> Unit,
    ): Navigator {
        // getOrPut on a ConcurrentMap is not atomic. Concurrent first calls for one window may
        // each build a navigator, but only one is stored and returned.
        return navigators.getOrPut(windowId) {
            val startScreen = screenManager.initialScreen(initialScreen)
            // Only true when the caller passes no screen and screenManager also has no initial
            // screen for null. For example, a null initialScreen with initialScreenOrNull(null)
            // returning null restores the saved stack, while any explicit screen disables
            // restoring.
            val restoreStack = initialScreen == null && screenManager.initialScreenOrNull(null) == null

            // Read once here from the current storage value.
            val selectedMainPageTab = storageManager.storage.value.selectedMainPageTab

            NavigatorImpl(
                initialScreen = startScreen,
                selectedMainPageTab = selectedMainPageTab,
                registrySaver = registrySaver,
                navigationDone = {
                    val from = this.from
                    when (from) {
                        is Screen.Settings -> statisticsManager.logger.logVararg(
                            Fus.Counters.UI.selfSettings,
                        ) {
                            this.action = FusEnums.UIAction.CLOSE
                            this.generator = this@NavigatorImpl.generator
                        }

                        is Screen.WhatsNewInAvailableTool -> statisticsManager.logger.logVararg(
                            Fus.Counters.UI.whatsNew,
                        ) {
                            this.action = FusEnums.UIAction.CLOSE
                            this.generator = this@NavigatorImpl.generator
                            // Tags the event with the tool id and build number from the closed
                            // screen's distributionId.
                            this.withTool(
                                (this@NavigatorImpl.from as Screen.WhatsNewInAvailableTool).distributionId.toolId,
                                (this@NavigatorImpl.from as Screen.WhatsNewInAvailableTool).distributionId.buildNumber
                            )
                        }

                        is Screen.WhatsNewInApp -> statisticsManager.logger.logVararg(
                            Fus.Counters.UI.whatsNew,
                        ) {
                            this.action = FusEnums.UIAction.CLOSE
                            this.generator = this@NavigatorImpl.generator
                        }

                        is Screen.WhatsNewInCurrentApp -> statisticsManager.logger.logVararg(
                            Fus.Counters.UI.whatsNew,
                        ) {
                            this.action = FusEnums.UIAction.CLOSE
                            this.generator = this@NavigatorImpl.generator
                            // The current app's own build number is attached instead of a tool's.
                            this.withSelf(Build.buildNumber)
                        }

                        is Screen.ThirdParty ->
                            statisticsManager.logger.log(
                                Fus.Counters.UI.thirdPartySoftware,
                                FusEnums.UIAction.CLOSE,
                                this.generator
                            )

                        is Screen.LeftoverIDEDirectories ->
                            statisticsManager.logger.logVararg(
                                Fus.Counters.UI.leftoverIDEDirectories
                            ) {
                                this.action = FusEnums.UIAction.CLOSE
                                this.generator = this@NavigatorImpl.generator
                            }

                        else -> Unit
                    }
                },
                owningWindowId = windowId,
                navigationStackStorage = navigationStackStorage,
                restoreStack = restoreStack,
            )
        }.also {
            // Runs for cached navigators too, not only for newly created ones.
            screenManager.resetBlockingScreen(it)
        }
    }
}
