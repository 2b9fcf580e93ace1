package com.jetbrains.toolbox.demo

import navigation.NavigatorImpl
import navigation.Screen

internal suspend fun navigateToStartScreen(startScreen: Screen, navigator: NavigatorImpl) {
    if (startScreen != Screen.Main && navigator.current.value != startScreen) {
        navigator.navigate(startScreen)
    }
}
