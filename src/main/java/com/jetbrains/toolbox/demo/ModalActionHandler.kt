/*
 * Opens a ModalAction screen for each progress string that ModalActionEffect receives through
 * onModalActionProgress.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.ui.navigation.NavigatorImpl
import com.jetbrains.toolbox.ui.navigation.Screen

internal class ModalActionHandler(
    private val navigator: NavigatorImpl
) : suspend (String) -> Unit {
    override suspend operator fun invoke(s: String) {
        navigator.navigate(Screen.ModalAction(s))
    }
}
