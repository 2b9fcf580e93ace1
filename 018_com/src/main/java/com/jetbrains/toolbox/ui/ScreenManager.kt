/*
 * Chooses the screen the UI starts on, maps modal UI states to screens, and builds one navigator
 * for each navigator ID. The start screen is picked in order: onboarding, then the end-user
 * agreement, then the requested screen, then the screen for the current global modal state, and
 * finally Main. createNavigator caches navigators in a concurrent map, so the first call for an ID
 * fixes that navigator's setup and later calls return the same instance. Each navigator saves
 * state through the given registry and sends close events for some screens to statistics.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.saveable.SaveableStateRegistry
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigatorImpl
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import java.util.concurrent.ConcurrentHashMap

class ScreenManager(
    private val endUserAgreementManager: EndUserAgreementManager,
    private val storageManager: StorageManager,
    private val statisticsManager: StatisticsManager,
    private val uiGlobalStateManager: UIGlobalState,
    private val navigationStackStorage: NavigationStackStorage
) {

    /**
     * getOrPut on this map stores only one navigator per ID, but its factory lambda may run more
     * than once if two threads race.
     */
    private val navigators = ConcurrentHashMap<Navigator.ID, Navigator>()

    fun initialScreen(initialScreen: Screen?): Screen {
        return initialScreenOrNull(initialScreen) ?: Screen.Main
    }

    private fun initialScreenOrNull(initialScreen: Screen?): Screen? {
        return when {
            // This check comes before the agreement check, so a user with both pending sees
            // onboarding first.
            storageManager.storage.value.onboarding.isTechnicalOnboardingFinished == false -> Screen.Onboarding
            endUserAgreementManager.accepted == false -> Screen.EndUserAgreement
            else -> initialScreen ?: toModalScreenOrNull(uiGlobalStateManager.state.value)
        }
    }

    /**
     * UIModalState.Normal has no modal screen, so it maps to Main.
     */
    fun toScreen(state: UIModalState): Screen {
        return toModalScreenOrNull(state) ?: Screen.Main
    }

    private fun toModalScreenOrNull(state: UIModalState): Screen? {
        return when (state) {
            // Returning null here lets callers choose their own fallback. The when has no else
            // branch, so every new UIModalState subtype must be given a branch here.
            UIModalState.Normal -> null
            is UIModalState.Progress -> Screen.ModalAction(state.message)
            is UIModalState.UnhandledError -> Screen.UnhandledError(state.error)
            is UIModalState.LicenseAgreement -> Screen.LicenseAgreement(state.licenseAgreement, state.toolName)
            is UIModalState.CandidateEnterpriseConfig -> Screen.ProposeEnterpriseConfig(state.configUrl, state.cwmConnectionAfterJoin)
            is UIModalState.FeedjetItem -> Screen.ProposeInstall(state.toolBuild)
        }
    }

    fun createNavigator(
        id: Navigator.ID,
        initialScreen: Screen?,
        savedState: MutableMap<String, List<Any?>>,
        registry: SaveableStateRegistry,
    ): Navigator {

        // Later calls with the same ID ignore their initialScreen, savedState and registry
        // arguments.
        return navigators.getOrPut(id) {
            val startScreen = initialScreen(initialScreen)
            // The stack is restored only when the start screen comes from the Main fallback.
            // Example: onboarding done, agreement accepted, state Normal and no requested screen
            // gives Main with restoreStack true; a Progress state gives ModalAction with
            // restoreStack false.
            val restoreStack = initialScreen == null && initialScreenOrNull(null) == null
            val savedMainPageTabs = storageManager.storage.value.selectedMainPageTab

            // persistMainPageTabs copies the registry's saved values into savedState with putAll,
            // so keys that already exist are overwritten.
            NavigatorImpl(
                initialScreen = startScreen,
                initialMainPageTab = savedMainPageTabs,
                persistMainPageTabs = {
                    savedState.putAll(registry.performSave())
                },
                logCloseScreenEvent = {
                    when (val screen = it.from) {
                        is Screen.LeftoverIDEDirectories -> {
                            // Close events are logged only for the screen types listed below; all
                            // other screens fall to the empty else branch.
                            statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                                action = FusEnums.UIAction.CLOSE
                                generator = it.generator
                            }
                        }

                        is Screen.Settings -> {
                            statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                                action = FusEnums.UIAction.CLOSE
                                generator = it.generator
                            }
                        }

                        is Screen.ThirdParty -> {
                            // This screen is logged through the positional log overload rather
                            // than the vararg builder.
                            statisticsManager.logger.log(
                                Fus.Counters.UI.thirdPartySoftware,
                                FusEnums.UIAction.CLOSE,
                                it.generator
                            )
                        }

                        is Screen.WhatsNewInApp -> {
                            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                                action = FusEnums.UIAction.CLOSE
                                generator = it.generator
                            }
                        }

                        is Screen.WhatsNewInAvailableTool -> {
                            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                                action = FusEnums.UIAction.CLOSE
                                generator = it.generator
                                // Logs the tool ID and build number of the build whose news was
                                // shown.
                                withTool(screen.distributionId.toolId, screen.distributionId.buildNumber)
                            }
                        }

                        is Screen.WhatsNewInCurrentApp -> {
                            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                                action = FusEnums.UIAction.CLOSE
                                generator = it.generator
                                // Records the running app's own build number.
                                withSelf(Build.buildNumber)
                            }
                        }

                        else -> {
                            // ignore
                        }
                    }
                },
                id = id,
                navigationStackStorage = navigationStackStorage,
                restoreStack = restoreStack
            )
        }
    }
}
