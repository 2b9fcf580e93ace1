/*
 * Decides which screen the UI shows. At startup it puts onboarding and the end-user agreement
 * ahead of any requested screen or the current modal state; afterwards it maps modal UI states to
 * screens. Screen categories come from the providers in list order and are memoized per screen.
 * Blocking screens are exactly those built from non-normal modal states, and resetBlockingScreen
 * backs out of one once the global state returns to Normal.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.ScreenCategory
import com.jetbrains.toolbox.ui.navigation.ScreenCategoryProvider

class ScreenManager(
    private val endUserAgreementManager: EndUserAgreementManager,
    private val storageManager: StorageManager,
    private val uiGlobalStateManager: UIGlobalState,
    private val screenCategories: List<ScreenCategoryProvider>,
) {
    /**
     * Only non-null categories are stored, so a screen that no provider recognises is looked up
     * again on every call.
     */
    private val cachedScreenCategories: MutableMap<Screen, ScreenCategory> = mutableMapOf()

    fun resolveScreenCategory(screen: Screen): ScreenCategory? {
        return cachedScreenCategories[screen] ?: run {
            // The first provider returning non-null wins, so list order sets priority.
            val category = screenCategories.firstNotNullOfOrNull { it.resolve(screen) }
            category?.let { cachedScreenCategories[screen] = it }
            category
        }
    }

    fun initialScreen(initialScreen: Screen?): Screen {
        return initialScreenOrNull(initialScreen) ?: Screen.Main
    }

    fun initialScreenOrNull(initialScreen: Screen?): Screen? {
        // Order matters: unfinished onboarding outranks an unaccepted agreement, and both outrank
        // the passed screen and any modal state.
        if (!storageManager.storage.value.onboarding.isTechnicalOnboardingFinished()) {
            return Screen.Onboarding(storageManager.storage.value.onboarding.isEnterpriseBlockedScreen)
        }

        if (!endUserAgreementManager.accepted) {
            return Screen.EndUserAgreement
        }

        // With no requested screen and a Normal state this returns null, which initialScreen turns
        // into Main.
        return initialScreen ?: toModalScreenOrNull(uiGlobalStateManager.state.value)
    }

    fun toScreen(state: UIModalState): Screen {
        return toModalScreenOrNull(state) ?: Screen.Main
    }

    fun resetBlockingScreen(navigator: Navigator) {
        // Backs out only when the modal state is Normal again and the current screen is one of the
        // blocking kinds, passing shouldClearTopItem = true.
        if (uiGlobalStateManager.state.value is UIModalState.Normal && navigator.current.value.isBlockingScreen) {
            navigator.back(shouldClearTopItem = true)
        }
    }

    /**
     * These five types are the screens toModalScreenOrNull produces for non-normal states.
     */
    private val Screen.isBlockingScreen
        get() = this is Screen.ProposeEnterpriseConfig ||
            this is Screen.ProposeInstall ||
            this is Screen.LicenseAgreement ||
            this is Screen.ModalAction ||
            this is Screen.UnhandledError

    private fun toModalScreenOrNull(state: UIModalState): Screen? {
        // Each modal state carries its data into the screen, e.g. Progress(message) becomes
        // ModalAction(message); a present channel id string is wrapped in ChannelId.
        return when (state) {
            is UIModalState.CandidateEnterpriseConfig -> Screen.ProposeEnterpriseConfig(state.configUrl, state.cwmConnectionAfterJoin)
            is UIModalState.FeedjetItem -> Screen.ProposeInstall(state.toolBuild, state.channelId?.let(::ChannelId))
            is UIModalState.LicenseAgreement -> Screen.LicenseAgreement(state.licenseAgreement, state.toolName)
            is UIModalState.Progress -> Screen.ModalAction(state.message)
            is UIModalState.UnhandledError -> Screen.UnhandledError(state.error)
            // Normal maps to null so callers pick the fallback, which is Main in both toScreen and
            // initialScreen.
            UIModalState.Normal -> null
        }
    }
}
