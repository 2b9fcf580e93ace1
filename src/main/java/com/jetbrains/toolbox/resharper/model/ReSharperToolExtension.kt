package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only hive and activeBuild can be changed after creation, and both start as null; activeBuild is
 * serialized with BuildNumberSerializer.
 */
@Serializable
@SerialName("resharper")
data class ReSharperToolExtension(
  var hive: String? = null,
  @Serializable(with = BuildNumberSerializer::class) var activeBuild: BuildNumber? = null,
  val firstInstallArgs: List<String>,
  val subsequentInstallArgs: List<String>,
  val uninstallArgs: List<String>,
  val wizardArgs: List<String>
) : ToolExtension

/** The tool's ReSharper extension, when it is a ReSharper tool. */
val EphemeralTool.reSharperExtension: ReSharperToolExtension?
  get() = extensions.firstNotNullOfOrNull { it as? ReSharperToolExtension }
