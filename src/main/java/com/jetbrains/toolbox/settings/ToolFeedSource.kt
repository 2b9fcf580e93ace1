package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

/** Where the tools feed is read from: the production or staging service, a URL, or a file. */
@Serializable
enum class ToolFeedSource {
  PRODUCTION,
  STAGING,
  URL,
  FILE,
}
