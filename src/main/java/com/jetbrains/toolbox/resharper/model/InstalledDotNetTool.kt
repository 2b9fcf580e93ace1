/*
 * Describes an installed .NET tool by its kind, directory, hive and wave; each kind supplies the
 * short name that the outer shortName forwards.
 */
package com.jetbrains.toolbox.resharper.model

import okio.Path

data class InstalledDotNetTool(
  val tool: Tool,
  val directory: Path,
  val hive: String,
  val wave: Int
) {
  sealed interface Tool {
    val shortName: String

    data class Known(private val type: Type,
                     val executable: Path,
                     val arguments: List<String>) : Tool {
      override val shortName: String = type.shortName
    }

    data class ReSharperPlatform(private val vsVersion: String) : Tool {
      companion object {}

      override val shortName: String
        get() = "ReSharperPlatformVs$vsVersion"
    }

    /**
     * Keeps its short name as given instead of deriving it from a Type.
     */
    data class Unknown(override val shortName: String) : Tool
  }

  enum class Type(val shortName: String) {
    DotPeek("dotPeek"),
    DotMemory("dotMemory"),
    DotTrace("dotTrace"),
    DotCover("dotCover")
  }

  val shortName: String
    get() = tool.shortName
}
