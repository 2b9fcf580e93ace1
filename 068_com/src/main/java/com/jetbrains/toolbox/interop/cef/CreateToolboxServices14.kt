/*
 * Shows the window on the ProposeInstall screen built from the given RemoteFeedItem; invoke is
 * suspend, so callers need a coroutine.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.demo.ToolboxWindow

import com.jetbrains.toolbox.ui.navigation.Screen

internal class CreateToolboxServices14(private val window: ToolboxWindow) {
    suspend operator fun invoke(params: RemoteFeedItem) {
        window.show(Screen.ProposeInstall(params))
    }
}
