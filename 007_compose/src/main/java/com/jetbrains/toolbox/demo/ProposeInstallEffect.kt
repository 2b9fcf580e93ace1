package com.jetbrains.toolbox.demo

import androidx.compose.runtime.DisposableEffectScope
import com.jetbrains.toolbox.Subscription
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.ui.navigation.NavigatorImpl

/** Subscribes to install proposals from the feed and opens the install proposal screen for each one. */
internal class ProposeInstallEffect(
    private val toolboxWindow: ToolboxWindow,
    private val navigator: NavigatorImpl,
) : (DisposableEffectScope) -> Subscription<RemoteFeedItem> {
    override fun invoke(scope: DisposableEffectScope): Subscription<RemoteFeedItem> {
        return toolboxWindow.feedjetManager.proposeInstallItem(
            ProposeInstallHandler(navigator)
        )
    }
}
