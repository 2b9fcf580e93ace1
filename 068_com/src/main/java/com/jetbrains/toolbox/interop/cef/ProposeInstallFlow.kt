/*
 * Opens the install-proposal screen for a remote feed item, suspending until window.show returns.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.demo.ToolboxWindow

import com.jetbrains.toolbox.ui.navigation.Screen

class ProposeInstallFlow(private val window: ToolboxWindow) {
    suspend fun handle(item: RemoteFeedItem) {
        window.show(Screen.ProposeInstall(item = item))
    }
}
