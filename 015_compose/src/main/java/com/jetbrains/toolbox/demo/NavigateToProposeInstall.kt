/*
 * Suspends while the navigator moves to a propose-install screen built for the given remote feed
 * item.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.ui.navigation.NavigatorImpl
import com.jetbrains.toolbox.ui.navigation.Screen

internal suspend fun navigateToProposeInstall(item: RemoteFeedItem, navigator: NavigatorImpl) =
    navigator.navigate(Screen.ProposeInstall(item))
