/*
 * Handles each install proposal from the feed by opening a ProposeInstall screen that carries the
 * RemoteFeedItem.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.ui.navigation.NavigatorImpl
import com.jetbrains.toolbox.ui.navigation.Screen

/**
 * ProposeInstallEffect passes this as the callback to proposeInstallItem.
 */
internal class ProposeInstallHandler(
    private val navigator: NavigatorImpl
) : suspend (RemoteFeedItem) -> Unit {
    override suspend operator fun invoke(item: RemoteFeedItem) {
        navigator.navigate(Screen.ProposeInstall(item))
    }
}
