package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.resharper.dto.PackagesDto
import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool
import kotlinx.serialization.json.decodeFromStream
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class DotNetToolDetectorImpl(private val executableNameResolver: DotNetToolExecutableNameResolver,
                             private val fileSystem: FileSystem) : DotNetToolDetector {
  private val installRoot = StandardPaths.localAppData.resolve("JetBrains").resolve("Installations")

  // Known tool types keyed by the short name used in the packages file
  private val types = InstalledDotNetTool.Type.entries.associateBy { it.shortName }

  override fun detectInstalledDotNetTools(): Set<InstalledDotNetTool> {
    Logger.info(".NET tools install root: $installRoot")
    // The exists check runs first, so metadata is only read for a path that is present.
    if (!fileSystem.exists(installRoot) || !fileSystem.metadata(installRoot).isDirectory) {
      Logger.info(".NET tools install root not found at $installRoot")
      return emptySet()
    }
    return fileSystem.list(installRoot)
      .mapNotNull { parsePackagesFile(it) }
      .toSet().also {
        it.forEach { tool ->
          Logger.info("Discovered installed JetBrains .NET tools: $tool")
        }
      }
  }

  private fun parsePackagesFile(installDir: Path): InstalledDotNetTool? {
    val packagesFile = installDir.resolve("packages")
    if (!fileSystem.exists(packagesFile)) {
      Logger.info("Packages file is missing, skipping directory: $installDir")
      return null;
    }
    try {
      val packagesDto = fileSystem.read(packagesFile) {
        jsonx.decodeFromStream<PackagesDto>(inputStream())
      }
      val shortName = packagesDto.hostInfo.shortName
      // A known type whose executables are all missing falls through to the prefix check and then
      // to Unknown.
      val tool = resolveToolOrNull(installDir, shortName)
                 ?: resolveAsReSharperOrNull(shortName)
                 ?: Logger.warn("Unknown reSharper tool name='$shortName'").let { InstalledDotNetTool.Tool.Unknown(shortName) }
      val hive = packagesDto.hostInfo.hive
      val wave = packagesDto.hostInfo.wave
      return InstalledDotNetTool(tool, installDir, hive, wave)
    }
    catch (t: Throwable) {
      Logger.warn(t, "Error parsing .NET install root: $installDir")
      return null
    }
  }

  private fun resolveAsReSharperOrNull(shortName: String): InstalledDotNetTool.Tool.ReSharperPlatform? {
    return if (shortName.startsWith("ReSharperPlatformVs")) {
      InstalledDotNetTool.Tool.ReSharperPlatform(shortName.removePrefix("ReSharperPlatformVs"))
    }
    else null
  }

  private fun resolveToolOrNull(installDir: Path, shortName: String): InstalledDotNetTool.Tool.Known? {
    val type = types.get(shortName) ?: return null
    val executableNames = executableNameResolver.getExecutableNames(type)
    // The sequence stops at the first name that exists, so the resolver's order sets which
    // executable wins.
    val executable = executableNames
      .asSequence()
      .map { installDir.resolve(it) }
      .firstOrNull { fileSystem.exists(it) }
    if (executable != null) {
      return InstalledDotNetTool.Tool.Known(type, executable, emptyList())
    }
    Logger.warn("None of [${executableNames.joinToString()}] found in $installDir")
    return null
  }
}
