/*
 * Merged feed and patch items from all channels of one load.
 */
package com.jetbrains.toolbox

data class FeedResult(
    val feedItems: List<EntryPath>,
    val patchItems: List<AppSettingsKeys>
)
