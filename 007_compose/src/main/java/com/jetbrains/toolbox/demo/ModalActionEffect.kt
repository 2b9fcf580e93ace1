package com.jetbrains.toolbox.demo

import androidx.compose.runtime.DisposableEffectScope
import com.jetbrains.toolbox.Subscription
import com.jetbrains.toolbox.ui.navigation.NavigatorImpl

/** Subscribes to modal action progress and opens the modal action screen for each update. */
internal class ModalActionEffect(
    private val toolboxWindow: ToolboxWindow,
    private val navigator: NavigatorImpl,
) : (DisposableEffectScope) -> Subscription<String> {
    override fun invoke(scope: DisposableEffectScope): Subscription<String> {
        return toolboxWindow.settingsManager.onModalActionProgress(ModalActionHandler(navigator))
    }
}
