/*
 * Wraps a main window page in an action context that records whether navigation is allowed, then
 * composes the dialog host, the page content and the shortcut bridge in that order.
 */
package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.actions.DirectActionShortcutBridge
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import com.jetbrains.toolbox.ui.actions.WithActionContext
import com.jetbrains.toolbox.ui.components.gateway.DialogHost

@Composable
fun MainWindowPage(
    allowNavigation: Boolean,
    onShowLogFiles: () -> Unit,
    content: @Composable () -> Unit
) {
    WithActionContext({
        this.with(UIDataKeys.navigationAllowed, allowNavigation)
    }) {
        DialogHost(onShowLogFiles)
        content()
        DirectActionShortcutBridge()
    }
}
