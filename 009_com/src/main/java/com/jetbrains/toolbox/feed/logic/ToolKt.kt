@file:JvmName("ToolKt")

package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.ToolPlatform

/**
 * Builds a new ToolPlatform from the running OS on each call.
 */
fun getCurrentToolPlatform(): ToolPlatform {
  return ToolPlatform(getCurrentRemoteOs())
}
