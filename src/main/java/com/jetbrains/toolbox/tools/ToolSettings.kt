package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.tools.model.IDEDirectories
import okio.Path

/**
 * The settings of one installed tool as the settings page shows them: name, update rules,
 * installation place and the tool-specific parts (IntelliJ options, split mode, shell launcher).
 */
data class ToolSettings(
  val title: String,
  val installUpdateAutomatically: LockableValue<Boolean>,
  override val customName: String?,
  val updateToOptions: List<UpdateOption>,
  /** The [UpdateOption.order] of the chosen update quality. */
  val selectedUpdateToOption: Int,
  val keepUsingVersionToggle: Boolean,
  val keepUsingVersionName: String?,
  val installLocation: InstallLocation,
  val runInSplitMode: Boolean? = null,
  val intelliJOptions: IntelliJOptions? = null,
  val shellLauncher: ShellLauncherSettings? = null,
) : HasCustomName

/**
 * The part of a tool's settings that lists of tools need.
 */
data class CompactToolSettings(
  override val customName: String?,
  val runInSplitMode: Boolean? = null,
) : HasCustomName

/**
 * A quality the tool can be set to update to.
 */
data class UpdateOption(
  val order: Int,
  val text: String,
  val description: String,
  val warning: LocalizableString? = null,
  val avoidBetterQualities: Boolean = false,
)

/**
 * Where a tool is installed: the real path, and the path as it is shown.
 */
data class InstallLocation(
  val fullPath: Path,
  val displayPath: String,
)

/**
 * A setting value that the organization may lock, so the user cannot change it.
 */
data class LockableValue<T>(
  val value: T,
  val isLocked: Boolean,
)

/**
 * The IntelliJ-specific settings of a tool: where its settings live, its VM options and the
 * directories it uses.
 */
data class IntelliJOptions(
  val defaultSettingsLocation: Path?,
  val useDefaultVmOptions: Boolean,
  val xmx: String?,
  val defaultXmx: String?,
  val ideDirectories: IDEDirectories,
  /** Why the VM options cannot be customized, or null when they can. */
  val reasonForNoCustomVmOptions: LocalizableString? = null,
)

/**
 * The shell launcher of a tool: the name the user gave it, and the default name.
 */
data class ShellLauncherSettings(
  val name: String?,
  val defaultName: String,
)
