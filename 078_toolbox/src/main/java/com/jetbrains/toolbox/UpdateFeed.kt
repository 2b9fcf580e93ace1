/*
 * Holds a feed's generation time string, included feed strings, AppInfo items and AppInfoLite
 * patches.
 */
package com.jetbrains.toolbox

data class UpdateFeed(
    val feedGenerationTime: String,
    val includedFeeds: List<String>,
    val feedItems: List<AppInfo>,
    val patches: List<AppInfoLite>
)
