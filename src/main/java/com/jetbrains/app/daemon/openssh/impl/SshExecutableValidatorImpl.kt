/*
 * Checks whether a path is a working OpenSSH client by running it with -V and sorting the result.
 * A start failure becomes FileNotFound and a non-zero exit becomes FailureExitCode. Otherwise
 * stderr picks the Windows type, the plain type or UnexpectedOutput. Any other exception becomes a
 * Generic failure that carries its message.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshExecutableProblem
import com.jetbrains.app.daemon.openssh.SshExecutableType
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

internal class SshExecutableValidatorImpl : SshExecutableValidator {

  override fun validate(executable: String): SshExecutableValidator.Result {
    Logger.debug("Testing OpenSSH client in path: $executable")
    return try {
      val process = try {
        ProcessBuilder(executable, "-V").start()
      }
      catch (e: IOException) {
        Logger.debug("Starting $executable failed: ${e.message}")
        return SshExecutableValidator.Result.Failure(SshExecutableProblem.FileNotFound)
      }
      val exited = try {
        // Waits at most five seconds. On a timeout or other error the process is killed and the
        // exception is rethrown to the outer catch, so a hanging executable ends as a Generic
        // failure.
        process.onExit().get(5, TimeUnit.SECONDS)
      }
      catch (e: Exception) {
        process.destroyForcibly()
        throw e
      }
      exited.let { p ->
        if (p.exitValue() != 0) return SshExecutableValidator.Result.Failure(SshExecutableProblem.FailureExitCode(p.exitValue()))
        val stderrFull = p.errorStream.readAllBytes().toString(Charsets.UTF_8).trim()
        val stdoutFull = p.inputStream.readAllBytes().toString(Charsets.UTF_8).trim()
        Logger.debug("STDERR: $stderrFull")
        Logger.debug("STDOUT: $stdoutFull")
        return when {
          // This check must stay before the plain "OpenSSH" check. A stderr containing
          // "OpenSSH_for_Windows" also contains "OpenSSH" and would otherwise be typed as OPENSSH.
          stderrFull.contains("OpenSSH_for_Windows") -> SshExecutableValidator.Result.Success(
            SshExecutableType.OPENSSH_WINDOWS, stderrFull
          )

          stderrFull.contains("OpenSSH") -> SshExecutableValidator.Result.Success(
            SshExecutableType.OPENSSH, stderrFull
          )

          else -> SshExecutableValidator.Result.Failure(SshExecutableProblem.UnexpectedOutput)
        }
      }
    }
    catch (e: Exception) {
      Logger.debug("Testing $executable failed", e)
      return SshExecutableValidator.Result.Failure(SshExecutableProblem.Generic(e.message))
    }
  }
}
