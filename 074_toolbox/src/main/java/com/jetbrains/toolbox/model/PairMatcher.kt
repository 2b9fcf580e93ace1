/*
 * Predicate that accepts an AppChannelEntry only when its appId equals left and its channelId
 * equals right.
 */
package com.jetbrains.toolbox.model

internal class PairMatcher(private val left: String, private val right: String) : (AppChannelEntry) -> Boolean {
  fun matches(v: AppChannelEntry) = v.appId == left && v.channelId == right

  override operator fun invoke(entry: AppChannelEntry) = matches(entry)
}
