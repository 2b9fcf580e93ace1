/*
 * Pairs a feed's URL and last_modified text with its parsed contents.
 */
package com.jetbrains.toolbox

data class ParsedFeed(val url: String, val last_modified: String, val items: ParsedApplicationFeedJSON)
