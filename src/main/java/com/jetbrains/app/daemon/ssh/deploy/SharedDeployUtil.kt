package com.jetbrains.app.daemon.ssh.deploy

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import java.io.ByteArrayInputStream
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.DecodeSequenceMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeToSequence

internal object SharedDeployUtil {
  data class DownloadFileRequest(val url: String, val remotePath: String)

  private val maybePowershellCoreRegex: Regex = Regex("PowerShell 7.(.*)")

  // e.g. "debug2: channel 1: rcvd 1"
  private val uselessSshDebugLineRegex: Regex = "^debug2: channel \\d+: (rcvd|written) .*$".toRegex()

  // Remove xterm escape sequences like:
  // `[2K[0G[?25l"
  private val windowsEscapeSequencesRegex: Regex = "\\u001b[\\[\\]]\\??([0-9]*;?)*[a-zA-Z]?".toRegex(RegexOption.IGNORE_CASE)
  private val windowsConhostCmdRegex: Regex = ";[a-z]:\\\\[a-z0-9]+\\\\system32\\\\(?:cmd|conhost)\\.exe".toRegex(RegexOption.IGNORE_CASE)

  /**
   * Extract separate data from prefixed lines, optionally trim them, ignore if not json
   */
  fun extractJsonPayload(line: String, prefix: String): String? {
    if (!line.startsWith(prefix)) {
      logger.debug {
        "Tried to parse line: $line. Prefix is not $prefix"
      }
      return null
    }
    val payload = line
      .removePrefix(prefix)
      .trim()
      .takeIf { it.isNotBlank() }
      ?: run {
        logger.debug {
          "Tried to parse line: $line. It's blank after prefix"
        }
        return null
      }

    /**
     * This cheap check means only JSON objects reach the decoder; arrays and scalars return null.
     */
    if (!payload.startsWith("{")) {
      logger.debug {
        "Tried to parse line: $line. It's not a JSON (does not start with '{'"
      }
      return null
    }

    return try {
      takeFirstJsonOnly(payload)
    }
    catch (e: SerializationException) {
      logger.debug("Tried to parse line: $line", e)
      null
    }
  }

  /**
   * Extract only the first JSON object from a string
   */
  private fun takeFirstJsonOnly(line: String): String? {
    if (line.isBlank()) {
      Logger.tag("DeployUtils").warn("Deploy json payload line is blank!")
      return null
    }
    require(line.isNotBlank()) { "Line should not be blank" }
    val input = ByteArrayInputStream(line.toByteArray(Charsets.UTF_8))
    // Only the first whitespace-separated element is decoded, so `{"a":1} {"b":2}` yields
    // `{"a":1}` and trailing text is never parsed. The result is re-serialized, so its whitespace
    // may differ from the input. A malformed first object throws SerializationException.
    val firstJson = Json.decodeToSequence(input, JsonElement.serializer(), DecodeSequenceMode.WHITESPACE_SEPARATED)
      .firstOrNull()
    return firstJson?.toString()
  }

  /**
   * Filter out escape sequences that could break proper json decoding
   */
  fun stripEscapeSequences(rawLine: String): String {
    // The conhost path is removed before the escape regex runs. In a title sequence like ESC ] 0 ;
    // C:\...\cmd.exe BEL, the escape regex alone would stop after the drive letter and leave the
    // rest of the path. Once the path is gone, it removes "ESC ]0" and the control filter drops
    // BEL.
    return rawLine
      // drop everything up to the first \b, which may be a duplicated part of the line
      .substringAfter("\u0008")
      .replace(windowsConhostCmdRegex, "")
      .replace(windowsEscapeSequencesRegex, "")
      // drop remaining control characters
      .filter { it >= ' ' }
  }

  fun extractDeployError(line: String): String? {
    return if (line.startsWith("~ERROR: ")) {
      line.removePrefix("~ERROR: ")
    }
    else {
      null
    }
  }

  fun parseDeployExitCode(line: String, logger: Logger): Int? {
    if (!line.startsWith("~EXIT-CODE: ")) {
      return null
    }
    val payload = line.removePrefix("~EXIT-CODE: ").trim()
    // Null comes back both for a missing prefix and for a non-numeric value; only the latter is
    // logged.
    val exitCode = payload.toIntOrNull()
    if (exitCode == null) {
      logger.error("Could not convert exit code string to int: $payload (from $line)")
    }
    return exitCode
  }

  fun parseDeployMainInstancePid(line: String, logger: Logger): Long? {
    if (!line.startsWith("~MAIN_INSTANCE_PID ")) {
      return null
    }
    val payload = line.removePrefix("~MAIN_INSTANCE_PID ").trim()
    val pid = payload.toLongOrNull()
    if (pid == null) {
      logger.error("Could not convert main instance PID string to long: $payload (from $line)")
    }
    return pid
  }

  fun isInDeployBootstrapState(line: String): Boolean {
    // contains rather than startsWith, so the marker is found even after leading output on the
    // same line.
    return line.contains("~STATE: in bootstrap")
  }

  fun parseDeployDownloadFileRequest(line: String): DownloadFileRequest? {
    if (!line.startsWith("~STATE: download file ")) {
      return null
    }
    val parts = line
      .removePrefix("~STATE: download file ")
      .split(":::")
      .map { it.trim() }
    // The text after the prefix must contain ":::". Without it, parts[1] throws
    // IndexOutOfBoundsException, and anything after a second separator is ignored.
    return DownloadFileRequest(parts[0], parts[1])
  }

  fun isEndDeployScriptLine(line: String): Boolean {
    return line.startsWith("~END DEPLOY SCRIPT")
  }

  fun shouldRetryBootstrapAsPowerShell(line: String): Boolean {
    // this PowerShell error in the output means the bootstrap should be retried as a PowerShell script
    return line.contains("FullyQualifiedErrorId : AmpersandNotAllowed")
  }

  fun isMaybePowershellCore(line: String): Boolean {
    // Matches anywhere in the line, not only at its start.
    return maybePowershellCoreRegex.containsMatchIn(line)
  }

  fun isRemoteWindowsOpenSshLine(line: String): Boolean {
    return line.startsWith("debug1: Remote protocol") && line.contains("remote software version OpenSSH_for_Windows")
  }

  fun isSshShellRequestAcceptedLine(line: String): Boolean {
    return line.startsWith("debug2: shell request accepted ") ||
           // if the remote host is connected to with OpenSSH controlmaster
           // then the following string will appear instead with the same meaning
           line.startsWith("debug1: mux_client_request_session")
  }

  fun isMissingPosixShellLine(line: String): Boolean {
    // errors printed when the remote host has no POSIX shell at /bin/sh
    return line.contains("ObjectNotFound: (/bin/sh:String)") || line.contains("The system cannot find the path specified.")
  }

  fun isUselessSshDebugLine(line: String): Boolean {
    // matches requires the whole line to fit the pattern.
    return line.matches(uselessSshDebugLineRegex)
  }

  fun getHostNewLine(isWindowsHost: Boolean): String {
    return if (isWindowsHost) "\r\n" else "\n"
  }
}
