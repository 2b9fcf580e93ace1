/*
 * Invoking the handler with a remote feed item opens the window on a ProposeInstall screen built
 * from that item.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.demo.ToolboxWindow
import com.jetbrains.toolbox.ui.navigation.Screen

internal class ProposeInstallHandler(private val window: ToolboxWindow) {

    suspend operator fun invoke(feedItem: RemoteFeedItem) {
        window.show(Screen.ProposeInstall(feedItem))
    }
}
