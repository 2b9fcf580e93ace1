/*
 * Immutable record of one offered update blocked by an unwritable install directory, holding the
 * details needed to report it.
 */
package com.jetbrains.toolbox.ui.toolupdates

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import okio.Path

data class NotWritableUpdate(
  val channelId: ChannelId,
  val toolId: ToolId,
  val toolName: String,
  val versionName: String,
  val buildNumber: BuildNumber,
  val installationDirectory: Path,
  val fullDownloadSize: Long,
)
