package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.EphemeralTool

/** The tool's shell launcher, when it has one. */
val EphemeralTool.shellLauncher: ShellLauncherToolExtension?
  get() = extensions.firstNotNullOfOrNull { it as? ShellLauncherToolExtension }

/** The name the user gave the channel's shell launcher, or null for the default name. */
val Channel.shellLauncherName: String?
  get() = extensions.firstNotNullOfOrNull { it as? ShellLauncherChannelExtension }?.name
