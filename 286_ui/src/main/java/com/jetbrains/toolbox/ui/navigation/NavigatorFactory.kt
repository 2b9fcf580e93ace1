/*
 * Keeps one Navigator per window, building it on the first request and reusing it on later ones. A
 * new navigator gets its start screen from ScreenManager, the saved main-page tab from storage,
 * and a callback that logs a CLOSE usage event when navigation leaves certain screens. Every call,
 * whether it builds or reuses, then passes the navigator to ScreenManager.resetBlockingScreen.
 * getAllNavigators hands out a copy of the map.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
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
     * Keyed by window; nothing in this class removes entries, so each window keeps the navigator
     * first built for it.
     */
    private val navigators = ConcurrentHashMap<WindowId, Navigator>()

    @Suppress("DuplicatedCode")
    fun createNavigator(windowId: WindowId, initialScreen: Screen?): Navigator {
        // For a window that already has a navigator, initialScreen is ignored and the stored
        // instance is returned. ConcurrentMap.getOrPut may run the builder more than once under
        // contention, but only the first stored value is kept and returned.
        val navigator: Navigator =
            navigators.getOrPut(windowId) {
                // The stack is restored only when the caller gave no initial screen and
                // ScreenManager.initialScreenOrNull(null) also yields none. If either supplies a
                // screen, that screen wins over the saved stack.
                NavigatorImpl(
                    initialScreen = screenManager.initialScreen(initialScreen),
                    selectedMainPageTab = storageManager.storage.value.selectedMainPageTab,
                    logAnalytics = {
                        when (from) {
                            is Screen.Settings -> {
                                // Moving between Settings screens logs nothing; only leaving
                                // Settings for another screen counts as closing it.
                                if (to !is Screen.Settings) {
                                    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                                        action = FusEnums.UIAction.CLOSE
                                        // The qualified label takes generator from the navigator's
                                        // scope, not from the log builder's receiver.
                                        generator = this@NavigatorImpl.generator
                                    }
                                }
                            }

                            is Screen.WhatsNewInAvailableTool -> {
                                statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                                    action = FusEnums.UIAction.CLOSE
                                    generator = this@NavigatorImpl.generator
                                    // Identifies the tool build whose what's-new screen is being
                                    // left.
                                    withTool(
                                        this@NavigatorImpl.from.distributionId.toolId,
                                        this@NavigatorImpl.from.distributionId.buildNumber
                                    )
                                }
                            }

                            is Screen.WhatsNewInApp -> {
                                statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                                    action = FusEnums.UIAction.CLOSE
                                    generator = this@NavigatorImpl.generator
                                }
                            }

                            is Screen.WhatsNewInCurrentApp -> {
                                statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                                    action = FusEnums.UIAction.CLOSE
                                    generator = this@NavigatorImpl.generator
                                    // Tags the event with the running app's own build number.
                                    withSelf(Build.buildNumber.value)
                                }
                            }

                            is Screen.ThirdParty -> {
                                // Uses the positional log overload instead of the builder form.
                                statisticsManager.logger.log(
                                    Fus.Counters.UI.thirdPartySoftware,
                                    FusEnums.UIAction.CLOSE,
                                    generator
                                )
                            }

                            is Screen.LeftoverIDEDirectories -> {
                                statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                                    action = FusEnums.UIAction.CLOSE
                                    generator = this@NavigatorImpl.generator
                                }
                            }

                            else -> {}
                        }
                    },
                    windowId = windowId,
                    navigationStackStorage = navigationStackStorage,
                    shouldRestoreNavigationStack = (initialScreen == null) && (screenManager.initialScreenOrNull(null) == null)
                )
            }
        // This runs on every call, so a reused navigator also has its blocking screen reset.
        screenManager.resetBlockingScreen(navigator)
        return navigator
    }

    /**
     * Returns a copy, so callers can't change the registry and later additions don't show up in
     * it.
     */
    fun getAllNavigators(): Map<WindowId, Navigator> {
        return navigators.toMap()
    }
}
