package com.jetbrains.app.daemon.ssh.deploy

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.ssh.SshProcess
import kotlin.io.encoding.Base64
import kotlinx.coroutines.flow.first

object DeployCommandsUtil {

    fun getPosixBootstrapCommand(interactive: Boolean, deployScripts: DeployScriptSet): Array<String> {
        // in interactive mode the command should be supplied in another way
        if (interactive) return emptyArray()

        val bootstrapScript = deployScripts.posixBootstrapScriptOneliner

        return arrayOf("/bin/sh", "-c", "'$bootstrapScript'")
    }

    fun prepareDeployScript(variablesToSet: Map<String, String>, deployScripts: DeployScriptSet): String {
        val deployScript = buildString {
            // Sorting by name makes the same map always produce the same script text.
            variablesToSet.toList().sortedBy { it.first }.forEach {
                // A single quote cannot be escaped inside single quotes: close, add an escaped quote, reopen
                append("""${it.first}='${it.second.replace("'", """'\''""")}'""")
                append('\n')
            }
            append(deployScripts.deployShellScriptContent)
            append('\n')
        }

        return deployScript
    }

    fun deployInCommandMode(
        isWindowsHost: Boolean,
        command: SshProcess,
        variablesToSet: Map<String, String>,
        deployScripts: DeployScriptSet,
        logger: Logger
    ) {
        val hostNewLine = SharedDeployUtil.getHostNewLine(isWindowsHost)
        val deployScriptForBootstrap = if (isWindowsHost) {
            ((variablesToSet.map { "\$${it.key} = \"${it.value}\"" }.joinToString(separator = "\r\n")) +
                    "\r\n" +
                    deployScripts.deployPowershellScriptContent)
        } else {
            val deployScript = prepareDeployScript(variablesToSet, deployScripts)
            // Printf-escaped, so only ASCII letters, digits, backslashes and newlines travel over
            // the input stream.
            encodeUtf8ToPrintfFormatChunked(deployScript)
        }

        // The terminator must sit on its own line, so the host newline goes both before and after
        // it.
        val deploy = deployScriptForBootstrap + hostNewLine + "~END BOOTSTRAP" + hostNewLine

        command.consumeInput(deploy.toByteArray())
        logger.debug("Successfully flushed deploy bootstrap script")
    }

    @OptIn(kotlin.io.encoding.ExperimentalEncodingApi::class)
    suspend fun deployInInteractiveMode(
        isWindowsHost: Boolean,
        isCmd: Boolean,
        command: SshProcess,
        variablesToSet: Map<String, String>,
        deployScripts: DeployScriptSet,
        logger: Logger
    ) {
        if (isWindowsHost) {
            // PowerShell's -EncodedCommand takes Base64 of the UTF-16LE bytes, not UTF-8.
            val encodedOneliner = Base64.encode(deployScripts.powershellBootstrapScriptOneliner.toByteArray(Charsets.UTF_16LE))
            val cmd = if (isCmd) {
                """%SystemRoot%\System32\WindowsPowerShell\v1.0\powershell.exe -NoProfile -NonInteractive -EncodedCommand "$encodedOneliner" & exit""" + "\r\n"
            } else {
                """& "${'$'}env:SystemRoot\System32\WindowsPowerShell\v1.0\powershell.exe" -NoProfile -NonInteractive -EncodedCommand $encodedOneliner; exit""" + "\r\n"
            }
            logger.debug("Typing remote command: <<<$cmd>>>")
            command.consumeInput(cmd.toByteArray())
        } else {
            val variables = prepareDeployScript(variablesToSet, deployScripts)
            val deployScript = encodeUtf8ToPrintfFormatChunked(variables)
            // exec replaces the login shell, so the session ends when the bootstrap one-liner
            // ends.
            val shellInput = "exec /bin/sh -c '${deployScripts.posixBootstrapScriptOneliner}'\n"
            logger.debug("Sending initial shell input:<<<$shellInput>>>")
            command.consumeInput(shellInput.toByteArray())

            fun prompt(c: Char): Boolean {
                return c == '\n' || c == '$' || c == '#'
            }

            // Suspends until a newline, '$' or '#' appears in the output, so the body is not typed
            // before the shell reacts. If the output ends without one, first() throws.
            command.getOutput().first { prompt(it) }
            val shellInputBody = "$deployScript\n~END BOOTSTRAP\n"
            logger.debug("Sending body shell input:<<<$shellInputBody>>>")
            command.consumeInput(shellInputBody.toByteArray())
        }
    }

    /**
     * Chunked version of [encodeUtf8ToPrintfFormat]
     */
    fun encodeUtf8ToPrintfFormatChunked(s: String): String {
        // A chunk is split by chars, and each UTF-8 byte may become five characters. So one
        // 1000-char chunk can grow to 15000 characters on its line.
        val splitChars = 1000 // Splitting on 1000 characters length
        return s.chunked(splitChars).joinToString(separator = "\n") { chunk ->
            encodeUtf8ToPrintfFormat(chunk)
        }
    }

    private fun encodeUtf8ToPrintfFormat(s: String): String {
        val builder = StringBuilder()
        s.toByteArray(Charsets.UTF_8)
            .forEach { appendByteAsPrintfFormat(it, builder) }
        return builder.toString()
    }

    private fun appendByteAsPrintfFormat(b: Byte, builder: StringBuilder) {
        if (b in ordinaryChars) {
            builder.append(b.toInt().toChar())
        } else {
            builder.append("\\")
            // The and(0xFF) undoes the sign of Byte. Example: 0xC3 is -61 as a Byte, and it
            // becomes \0303. A space becomes \0040.
            builder.append(b.toInt().and(0xFF).toString(8).padStart(4, '0'))
        }
    }

    /**
     * Only ASCII letters and digits stay raw, so quotes, '$', '~' and newlines from the script are
     * always escaped.
     */
    private val ordinaryChars = ('a'..'z').plus('A'..'Z').plus('0'..'9').map { it.code.toByte() }.toSet()
}
