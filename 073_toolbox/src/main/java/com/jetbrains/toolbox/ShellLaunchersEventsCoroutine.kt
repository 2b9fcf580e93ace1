package com.jetbrains.toolbox

internal suspend fun ChannelUpdater.onShellLaunchersEvent(event: FeedEvent) {
    refresh()
}
