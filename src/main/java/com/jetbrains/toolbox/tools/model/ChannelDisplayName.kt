package com.jetbrains.toolbox.tools.model

/**
 * The name a channel shows for its tool: the channel's custom name when the user gave one,
 * otherwise the tool's name.
 */
infix fun Channel.displayNameWithoutVersion(tool: EphemeralTool): String =
  customName?.takeIf { it.isNotBlank() } ?: tool.toolName

/**
 * [displayNameWithoutVersion] followed by the tool's version, as logs and messages name a tool.
 */
infix fun Channel.displayNameWithVersion(tool: EphemeralTool): String =
  "${displayNameWithoutVersion(tool)} ${tool.versionName}"
