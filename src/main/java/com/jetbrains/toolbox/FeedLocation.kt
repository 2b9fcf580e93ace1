/*
 * Holds a feed URL, an optional authenticator and a flag for skipping updates when unauthorized.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Authenticator

data class FeedLocation(
  val url: String,
  val authenticator: Authenticator? = null,
  val shouldSkipUpdateWhenUnauthorized: Boolean = false,
)
