/*
 * Groups a required deny filter with a nullable allow filter, nullable feed locations and a
 * fromTbe flag that defaults to false.
 */
package com.jetbrains.toolbox.feed

data class FeedFilter(val allowedTools: ToolFilter?, val disallowedTools: ToolFilter, val feeds: Collection<FeedLocation>?, val fromTbe: Boolean = false)
