package com.jetbrains.toolbox.demo

import navigation.NavigatorImpl
import navigation.Screen

internal class ModalActionHandler(
    private val navigator: NavigatorImpl
) : suspend (String) -> Unit {
    override suspend operator fun invoke(s: String) {
        navigator.navigate(Screen.ModalAction(s))
    }
}
