/*
 * Moves the given window to the screen that proposes installing a single remote feed item.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.demo.ToolboxWindow
import com.jetbrains.toolbox.ui.navigation.Screen

internal fun showProposeInstall(window: ToolboxWindow, item: RemoteFeedItem) {
    window.show(Screen.ProposeInstall(item))
}
