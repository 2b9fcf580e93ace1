/*
 * Subscribes to install proposals from the window's feed manager and opens the propose-install
 * screen for each delivered item; the caller keeps the returned subscription.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.DisposableEffectScope
import com.jetbrains.toolbox.Subscription
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.ui.navigation.NavigatorImpl

internal fun DisposableEffectScope.proposeInstallEffect(
    window: ToolboxWindow,
    navigator: NavigatorImpl
): Subscription<RemoteFeedItem> = window.feedjetManager.proposeInstallItem { item ->
    navigateToProposeInstall(item, navigator)
}
