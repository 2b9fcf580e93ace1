/*
 * Builds and sends the scripts that start a remote deploy through an SshProcess, for POSIX and
 * Windows hosts. In command mode the whole payload, followed by an "~END BOOTSTRAP" line, is
 * written to the process input in one call. In interactive mode a POSIX host is first sent the
 * bootstrap one-liner. The code then waits for output containing "~STATE: in bootstrap" before
 * sending the body. A Windows host instead gets one encoded PowerShell command. POSIX bodies are
 * the variable assignments plus the shell script, encoded byte by byte as octal escapes in chunks.
 */
package com.jetbrains.app.daemon.ssh.deploy

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.os.Os
import com.jetbrains.app.ssh.SshProcess
import kotlin.io.encoding.Base64
import kotlinx.coroutines.flow.first

object DeployCommandsUtil {
  /**
   * Bytes of ASCII letters and digits pass through the escape encoding unchanged; every other byte
   * is escaped.
   */
  private val ordinaryChars: Set<Byte> = buildSet {
    addAll('a'..'z')
    addAll('A'..'Z')
    addAll('0'..'9')
  }.map { it.code.toByte() }.toSet()

  /**
   * Builds the `/bin/sh -c` command that runs the POSIX bootstrap script; empty in interactive mode.
   */
  fun getPosixBootstrapCommand(interactive: Boolean, deployScripts: DeployScriptSet): Array<String> {
    if (interactive) return emptyArray()
    val bootstrapScript = deployScripts.posixBootstrapScriptOneliner

    val shellPayload = if (Os.isWindows()) {
      // On Windows, internal double quotes are doubled.
      "'${bootstrapScript.replace("\"", "\"\"")}'"
    } else {
      "'$bootstrapScript'"
    }

    return arrayOf("/bin/sh", "-c", shellPayload)
  }

  /**
   * Prepares a properly escaped script.
   */
  fun prepareDeployScript(
    variablesToSet: Map<String, String>,
    deployScripts: DeployScriptSet,
  ): String {
    val deployScript = StringBuilder()
    // Sorting by key fixes the assignment order whatever the map's order; each ' in a value
    // closes, escapes and reopens the quote, so it's becomes 'it'\''s'.
    variablesToSet.toList().sortedBy { it.first }.forEach { (key, value) ->
      deployScript.append("$key='${value.replace("'", "'\\''")}'\n")
    }

    // The assignments come before the script content, so the script sees them as shell variables.
    deployScript.append(deployScripts.deployShellScriptContent)
    deployScript.append("\n")
    return deployScript.toString()
  }

  fun deployInCommandMode(
    isWindowsHost: Boolean,
    command: SshProcess,
    variablesToSet: Map<String, String>,
    deployScripts: DeployScriptSet,
    logger: Logger,
  ) {
    val hostNewLine = SharedDeployUtil.getHostNewLine(isWindowsHost)
    val deployScriptForBootstrap =
      if (isWindowsHost) {
        // Each entry becomes a PowerShell line such as $KEY = "value", joined with CRLF.
        val setVariablesScript = variablesToSet.map { (key, value) -> "$$key = \"$value\"" }.joinToString("\r\n")
        setVariablesScript + "\r\n" + deployScripts.deployPowershellScriptContent
      } else {
        val deployScript = prepareDeployScript(variablesToSet, deployScripts)
        // After encoding, the body sent to the host holds only letters, digits, backslashes and
        // newlines.
        encodeUtf8ToPrintfFormatChunked(deployScript)
      }
    val deploy = deployScriptForBootstrap + hostNewLine + "~END BOOTSTRAP" + hostNewLine
    // Kotlin's toByteArray() encodes as UTF-8.
    val bytes = deploy.toByteArray()
    command.consumeInput(bytes)
    debug(logger, "Successfully flushed deploy bootstrap script")
  }

  suspend fun deployInInteractiveMode(
    isWindowsHost: Boolean,
    isCmd: Boolean,
    command: SshProcess,
    variablesToSet: Map<String, String>,
    deployScripts: DeployScriptSet,
    logger: Logger,
  ) {
    if (isWindowsHost) {
      val oneliner = deployScripts.powershellBootstrapScriptOneliner
      // -EncodedCommand takes Base64 of UTF-16LE text, hence the charset.
      val encodedOneliner = Base64.Default.encode(oneliner.toByteArray(Charsets.UTF_16LE))
      // ${'$'} produces a literal $env:SystemRoot; both variants end with exit and CRLF, so the
      // typed shell closes after PowerShell returns.
      val cmd =
        if (isCmd) {
          """%SystemRoot%\System32\WindowsPowerShell\v1.0\powershell.exe -NoProfile -NonInteractive -EncodedCommand "${encodedOneliner}" & exit""" + "\r\n"
        } else {
          val powershellCmd =
            """& "${'$'}env:SystemRoot\System32\WindowsPowerShell\v1.0\powershell.exe" -NoProfile -NonInteractive -EncodedCommand $encodedOneliner; exit""" + "\r\n"
          powershellCmd
        }
      debug(logger, "Typing remote command: <<<$cmd>>>")
      command.consumeInput(cmd.toByteArray())
      // This path neither waits for output nor sends variablesToSet.
      return
    }

    val deployScript = prepareDeployScript(variablesToSet, deployScripts)
    val deployScriptChars = encodeUtf8ToPrintfFormatChunked(deployScript)
    // exec replaces the interactive shell with /bin/sh running the bootstrap one-liner.
    val shellInput = "exec /bin/sh -c '${deployScripts.posixBootstrapScriptOneliner}'\n"
    debug(logger, "Sending initial shell input:<<<$shellInput>>>")
    command.consumeInput(shellInput.encodeToByteArray())
    val flow = command.getOutput()
    // Suspends until some output chunk holds the marker, so the body is not typed before the
    // bootstrap runs; first throws if the flow ends with no match.
    flow.first { it.contains("~STATE: in bootstrap") }
    val shellInputBody = deployScriptChars + "\n~END BOOTSTRAP\n"
    debug(logger, "Sending body shell input:<<<$shellInputBody>>>")
    command.consumeInput(shellInputBody.encodeToByteArray())
  }

  /**
   * Encodes a UTF-8 string into a format compatible with POSIX printf, splitting the input into chunks to avoid overly long command lines.
   */
  fun encodeUtf8ToPrintfFormatChunked(s: String): String {
    val chunkSize = 1000
    // Splits by characters, not bytes: the chunk "ab-" encodes to ab\0055.
    return s.chunked(chunkSize).joinToString("\n") { encodeUtf8ToPrintfFormat(it) }
  }

  private fun encodeUtf8ToPrintfFormat(s: String): String {
    val builder = StringBuilder()

    // Multi-byte characters give several escapes: é becomes \0303\0251.
    s.toByteArray().forEach { byte -> appendByteAsPrintfFormat(byte, builder) }

    return builder.toString()
  }

  /**
   * Appends an ASCII letter or digit as is; any other byte is appended as a backslash followed
   * by its octal value, padded with zeros to four digits (e.g. `\0012`).
   */
  private fun appendByteAsPrintfFormat(byte: Byte, builder: StringBuilder) {
    if (byte in ordinaryChars) {
      builder.append(byte.toInt().toChar())
    } else {
      // We use a single backslash prefix.
      builder.append("\\")
      // Masking with 0xFF maps negative bytes to 128..255, octal 200..377, instead of a signed
      // value; newline 10 gives 12, so \0012.
      val octalValue = (byte.toInt() and 0xFF).toString(8)
      // Values reach at most 377 octal, so padding to four digits always adds at least one leading
      // zero.
      builder.append(octalValue.padStart(4, '0'))
    }
  }
}
