package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.resharper.dto.PackagesDto
import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool
import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool.Tool.Known
import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool.Tool.ReSharperPlatform
import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool.Tool.Unknown
import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool.Type
import kotlinx.serialization.json.decodeFromStream
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger

class DotNetToolDetectorImpl(
  private val executableNameResolver: DotNetToolExecutableNameResolver,
  private val fileSystem: FileSystem,
) : DotNetToolDetector {

  private val installRoot = StandardPaths.localAppData.resolve("JetBrains").resolve("Installations")
  /**
   * associateBy keeps the last Type when two share a shortName.
   */
  private val types = Type.values().associateBy(Type::shortName)

  override fun detectInstalledDotNetTools(): Set<InstalledDotNetTool> {
    Logger.info(".NET tools install root: $installRoot")
    // A missing root, or one that is a plain file, yields an empty set instead of failing.
    return if (fileSystem.exists(installRoot) && fileSystem.metadata(installRoot).isDirectory) {
      fileSystem.list(installRoot).mapNotNullTo(mutableSetOf(), ::parsePackagesFile).onEach {
        Logger.info("Discovered installed JetBrains .NET tools: $it")
      }
    } else {
      Logger.info(".NET tools install root not found at $installRoot")
      emptySet()
    }
  }

  private fun parsePackagesFile(directory: Path): InstalledDotNetTool? {
    val packagesFile = directory.resolve("packages")

    if (fileSystem.exists(packagesFile).not()) {
      Logger.info("Packages file is missing, skipping directory: $directory")
      return null
    }

    // Any exception while reading or decoding is logged and becomes null, so only this directory
    // is dropped.
    return runCatching {
      val packagesDto = fileSystem.source(packagesFile).buffer().use { source ->
        jsonx.decodeFromStream<PackagesDto>(source.inputStream())
      }
      val data = packagesDto.hostInfo
      val shortName = data.shortName
      // A known Type name whose executables are all absent falls through to the prefix check and
      // then to Unknown, not to null.
      val tool = resolveToolOrNull(directory, shortName)
        ?: resolveAsReSharperOrNull(shortName)
        ?: run {
          Logger.warn("Unknown reSharper tool name='$shortName'")
          Unknown(shortName)
        }
      InstalledDotNetTool(tool, directory, data.hive, data.wave)
    }
      .onFailure { Logger.warn(it, "Error parsing .NET install root: $directory") }
      .getOrNull()
  }

  private fun resolveAsReSharperOrNull(shortName: String) =
    if (shortName.startsWith("ReSharperPlatformVs")) {
      ReSharperPlatform(shortName.removePrefix("ReSharperPlatformVs"))
    } else null

  private fun resolveToolOrNull(directory: Path, shortName: String): Known? {
    val type = types[shortName] ?: return null
    val executableNames = executableNameResolver.getExecutableNames(type)
    // Names are tried in resolver order, and the first path that exists wins.
    val executablePath = executableNames
      .asSequence()
      .map { directory.resolve(it) }
      .firstOrNull(fileSystem::exists)
    if (executablePath == null) {
      Logger.warn("None of [${executableNames.joinToString()}] found in $directory")
      return null
    }
    return Known(type, executablePath, emptyList())
  }
}
