/*
 * Holds uninstall feedback in a serializable model and converts it to the feed package's
 * UninstallOptions.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable
import com.jetbrains.toolbox.feed.UninstallOptions as UninstallOptionsFeed

@Serializable
data class UninstallOptions(val feedback: UninstallFeedback) {
  object Factory

  fun toFeedType(): UninstallOptionsFeed = UninstallOptionsFeed(
    feedback = feedback.toFeedType(),
  )
}
