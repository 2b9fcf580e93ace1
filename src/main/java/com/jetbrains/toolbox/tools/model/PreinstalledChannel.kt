package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.IntelliJPlatformData
import kotlinx.serialization.Serializable
import okio.Path

/**
 * A tool that was installed before the app took it over (by an installer or an administrator):
 * where it is, how it is launched, and the IntelliJ platform data it was installed with.
 */
@Serializable
data class PreinstalledChannel(
  @Serializable(with = OkioPathSerializer::class) val installationDirectory: Path,
  @Serializable(with = OkioPathSerializer::class) val launchCommand: Path? = null,
  val launchArguments: List<String> = emptyList(),
  val intellijPlatform: IntelliJPlatformData? = null,
)
