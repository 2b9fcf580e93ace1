/*
 * Data class holding a feed's time, included feeds, items and patches.
 */
package com.jetbrains.toolbox

data class ToolboxFeed(
  val feedGenerationTime: String,
  val includedFeeds: List<String>,
  val feedItems: List<ProductInfo2>,
  val patches: List<ConfigWrapper>
)
