/*
 * Lists the plugins bundled with the app and extracts plugin zip archives. available() always
 * returns SSH and adds Dummy only in snapshot builds; each uses the build number as its version
 * and a description with a fixed organization. unzip copies each file entry of an archive under a
 * target directory and returns the written files. Any failure is logged and rethrown as an
 * IOException.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.gateway.dummy.DummyRemoteDevExtension
import com.jetbrains.toolbox.gateway.ssh.SshRemoteProvider
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.plugins.PluginDescription
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.plugins.PluginOrganization
import com.jetbrains.toolbox.platform.ui.theme.sshBackgroundColors
import java.io.IOException
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import okio.openZip
import org.tinylog.kotlin.Logger

object BuiltinPlugins {
  /**
   * listOfNotNull drops the null produced outside snapshot builds, so a release build yields a
   * one-element list holding only SSH.
   */
  internal fun available(): List<BuiltinPlugin> = listOfNotNull(
    if (Build.isSNAPSHOT) BuiltinPlugin(
      xmlId = PluginId("dummy"),
      name = "Dummy",
      description = createPluginDescription(name = "Dummy", description = "Connect to a client running locally"),
      version = Build.buildNumber,
      icon = DummyRemoteDevExtension.dummyLogo.image,
      entrypoint = "com.jetbrains.toolbox.gateway.dummy.DummyRemoteDevExtension",
    ) else null,
    BuiltinPlugin(
      xmlId = PluginId("ssh"),
      name = "SSH",
      description = createPluginDescription(name = "SSH", description = "Connect to a remote machine via SSH"),
      version = Build.buildNumber,
      icon = SshRemoteProvider.sshLogo.image,
      entrypoint = "com.jetbrains.toolbox.gateway.ssh.SshRemoteDevExtension",
      backgroundColors = sshBackgroundColors
    )
  )
}

/**
 * Builtin descriptions always carry no authors and no source code URL.
 */
private fun createPluginDescription(name: String, description: String) = PluginDescription(
  name = name,
  description = description,
  organization = PluginOrganization(
    name = "JetBrains",
    url = "https://www.jetbrains.com/"
  ),
  authors = emptyList(),
  sourceCodeUrl = null
)


fun unzip(fileSystem: FileSystem, zipFile: Path, targetDir: Path): List<Path> {
  return try {
    val paths = mutableListOf<Path>()

    val zipFs = fileSystem.openZip(zipFile)
    // Walks every entry under the archive root without following symlinks, so each entry is
    // visited at its own path.
    zipFs.listRecursively("/".toPath(), false).forEach { source ->
      val entryPath = source.toString().removePrefix("/").toPath(normalize = true)
      if (entryPath.isAbsolute || entryPath.volumeLetter != null || entryPath.segments.firstOrNull() == "..") {
        throw IOException("Zip entry $source is outside of the target directory")
      }
      val targetFile = targetDir / entryPath
      // Directory entries are created but never added to the result, so only written files are
      // returned.
      if (zipFs.metadata(source).isDirectory) {
        fileSystem.createDirectories(targetFile)
      } else {
        fileSystem.createDirectories(targetFile.parent!!)
        // The whole entry is read into memory before the target file is opened for writing.
        val bytes = zipFs.source(source).buffer().use { source ->
          source.readByteArray()
        }
        fileSystem.sink(targetFile).buffer().use { sink ->
          sink.write(bytes)
        }
        paths.add(targetFile)
      }
    }
    paths
  } catch (e: Exception) {
    // This also catches the IOException thrown for an outside entry, so callers always receive the
    // same wrapped message.
    Logger.error(e, "Failed to unzip $zipFile to $targetDir")
    throw IOException("Failed to unzip plugin", e)
  }
}
