package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.feed.RemoteFeedItem
import navigation.NavigatorImpl
import navigation.Screen

internal suspend fun navigateToProposeInstall(item: RemoteFeedItem, navigator: NavigatorImpl) =
    navigator.navigate(Screen.ProposeInstall(item))
