/*
 * Finds the askpass executable by checking each search directory in order for a platform-specific
 * file name, and exposes the first match, or null, as a lazily computed path.
 */
package com.jetbrains.app.daemon.openssh.askpass.impl

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.os.Os
import java.nio.file.Files
import java.nio.file.Path

private val LOG = Logger.tag("ssh-askpass")

internal class SocketBasedAskpassScriptDeployer(
  private val executableSearchPaths: List<Path>,
) {


  // Searched once, on first access; a null result stays cached as well.
  val askpassExecutableLocation by lazy {
    getAskpassExecutable()
  }

  private fun getAskpassExecutable(): Path? {
    val name = if (Os.isWindows) "askpass.exe" else "askpass"
    // firstOrNull stops at the first directory that holds the file, so later directories are
    // neither logged nor checked.
    val found = executableSearchPaths.map { it to it.resolve(name) }.firstOrNull { (parentPath, path) ->
      LOG.info("Looking for $name executable in $parentPath")
      Files.exists(path)
    }
    if (found != null) {
      LOG.info("Found $name executable in ${found.second}")
      return found.second
    }
    return null
  }
}
