/*
 * Builds the list of ssh clients on this machine. candidates() gathers possible paths and keeps
 * only executable regular files, without duplicates. findExecutables() runs each one through
 * SshExecutableValidator. The lazy paths property holds that result, and the recommended client is
 * read from it.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.CommonOpenSshPathsProvider
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.openssh.SshExecutable
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Looks for OpenSSH clients on the PATH, then in the places the platform's clients are installed
 * to, and keeps those the validator accepts. Searched once, on first use; the first one found is
 * recommended.
 */
internal class CommonOpenSshPathsProviderImpl(
  private val validator: SshExecutableValidator,
) : CommonOpenSshPathsProvider {

  override val paths: List<SshExecutable> by lazy { findExecutables() }

  /**
   * This is null when no candidate passed validation.
   */
  override fun getDefaultRecommendedExecutable(): SshExecutable? = paths.firstOrNull()

  private fun candidates(): List<Path> {
    val fileName = if (Os.isWindows) "ssh.exe" else "ssh"
    // An unset PATH gives no entries. Entries that Paths.get rejects are dropped rather than
    // thrown. On Linux, a PATH of /usr/bin:/bin yields /usr/bin/ssh and /bin/ssh.
    val onPath = System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotBlank() }
      .mapNotNull { runCatching { Paths.get(it).resolve(fileName) }.getOrNull() }
    val installed = if (Os.isWindows) {
      listOfNotNull(
        System.getenv("SystemRoot")?.let { Paths.get(it, "System32", "OpenSSH", fileName) },
        System.getenv("ProgramFiles")?.let { Paths.get(it, "Git", "usr", "bin", fileName) },
      )
    } else {
      listOf("/usr/bin", "/usr/local/bin", "/opt/homebrew/bin").map { Paths.get(it, fileName) }
    }
    // PATH entries come first, so they decide which client is recommended. distinctBy keys each
    // path on its real path, keeping the first, so a symlink and its target count once; when
    // toRealPath fails, the absolute path is the key instead.
    return (onPath + installed)
      .filter { Files.isRegularFile(it) && Files.isExecutable(it) }
      .distinctBy { runCatching { it.toRealPath() }.getOrDefault(it.toAbsolutePath()) }
  }

  private fun findExecutables(): List<SshExecutable> = candidates().mapNotNull { path ->
    val location = path.toString()
    // The when is exhaustive over the validator's two results. Success passes location for both of
    // the last two SshExecutable arguments, and Failure drops the candidate after logging its
    // problem.
    when (val result = validator.validate(location)) {
      is SshExecutableValidator.Result.Success -> SshExecutable(result.clientType, result.version, location, location)
      is SshExecutableValidator.Result.Failure -> {
        Logger.debug("Skipping $location: ${result.problem}")
        null
      }
    }
  }
}
