/*
 * Navigates to the given start screen unless it is Main or is already the navigator's current
 * screen.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.ui.navigation.NavigatorImpl
import com.jetbrains.toolbox.ui.navigation.Screen

internal suspend fun navigateToStartScreen(startScreen: Screen, navigator: NavigatorImpl) {
    if (startScreen != Screen.Main && navigator.current.value != startScreen) {
        navigator.navigate(startScreen)
    }
}
