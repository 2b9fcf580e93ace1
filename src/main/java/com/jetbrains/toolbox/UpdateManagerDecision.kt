package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem

data class UpdateManagerDecision (
    /**
     * Whether auto-update is enabled
     */
    val isAutoUpdateEnabled : Boolean,

    /**
     * Represent subsequent feed item
     */
    val nextUpdate : RemoteFeedItem?,

    val model: UpdateInfo
)
