/*
 * Maps the host OS reported by OS.type onto the feed's RemoteOs and wraps it in a ToolPlatform.
 */
@file:JvmName("ToolKt")

package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.ToolPlatform

/**
 * The feed's name for the running OS.
 */
val currentRemoteOs: RemoteOs
  get() = when (OS.type) {
    OS.Type.Windows -> RemoteOs.Windows
    OS.Type.Mac -> RemoteOs.MacOs
    OS.Type.Linux -> RemoteOs.Linux
  }

/**
 * Recomputed on every read, so a new ToolPlatform is built each time.
 */
val currentToolPlatform: ToolPlatform
  get() = ToolPlatform(currentRemoteOs)
