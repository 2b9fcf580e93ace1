/*
 * Writes a temporary .cmd script that runs a terminal launch request on Windows, and rejects
 * requests whose text cmd would misread. validateWindowsArguments returns a failure, or null when
 * the request passes. createWindowsTerminalScript stores the executable and each argument in
 * TBX_TERMINAL_ variables while delayed expansion is off. It then turns delayed expansion on and
 * runs them through start, so values are expanded only after cmd has parsed the line.
 * removeWindowsTerminalVariables drops those names from an environment map.
 */
package com.jetbrains.toolbox.interop.terminal

import com.jetbrains.toolbox.interop.TerminalLaunchFailureReason
import com.jetbrains.toolbox.interop.TerminalLaunchRequest
import com.jetbrains.toolbox.interop.TerminalLaunchResult
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlin.text.Charsets

internal fun validateWindowsArguments(request: TerminalLaunchRequest): TerminalLaunchResult.Failed? {
    // Each set line in the script ends at a line break, so a CR or LF inside an argument would
    // split its assignment.
    if (request.arguments.any { '\r' in it || '\n' in it }) {
        return TerminalLaunchResult.Failed(TerminalLaunchFailureReason.ARGUMENT_INVALID)
    }
    // A batch target parses its arguments again with percent expansion, so an argument such as
    // %PATH% would be replaced by the variable's value.
    if (isBatchFile(request.executable) && holdsAnEnvironmentReference(request)) {
        return TerminalLaunchResult.Failed(TerminalLaunchFailureReason.ARGUMENT_INVALID)
    }
    return null
}

// True when the executable or an argument contains %NAME% (or %NAME:...%) for a variable defined in the current
// environment, a dynamic cmd variable, or a hidden variable whose name starts with '='.
private fun holdsAnEnvironmentReference(request: TerminalLaunchRequest): Boolean {
    // Names are lowercased because cmd matches variable names without regard to case, and dynamic
    // names are added because they are absent from the process environment.
    val names = System.getenv().keys.mapTo(HashSet()) { it.lowercase(Locale.ROOT) }
    names.addAll(DYNAMIC_VARIABLES)
    val values = request.arguments + request.executable.toString()
    return values.any { value ->
        ENVIRONMENT_REFERENCE.findAll(value).any {
            val name = it.groupValues[1]
            // Only the part before ':' is checked, so %PATH:~0,3% is looked up as "path".
            name.startsWith('=') || name.substringBefore(':').lowercase(Locale.ROOT) in names
        }
    }
}

internal fun createWindowsTerminalScript(request: TerminalLaunchRequest, systemDirectory: Path): Path {
    val scriptDirectory = Path.of(System.getProperty("java.io.tmpdir"))
    deleteStaleTerminalScriptsOnce(scriptDirectory)
    val script = Files.createTempFile(scriptDirectory, "toolbox-terminal-", ".cmd")
    try {
        // For two arguments this gives "!TBX_TERMINAL_ARG_0! !TBX_TERMINAL_ARG_1!".
        val arguments = request.arguments.indices.joinToString(" ") { "!$ARGUMENT_VARIABLE_PREFIX$it!" }
        val command = if (request.arguments.isEmpty()) {
            "!$TOOL_VARIABLE!"
        } else {
            "!$TOOL_VARIABLE! $arguments"
        }
        // A batch target runs in its own cmd.exe: /d skips AutoRun commands, /v:off keeps '!'
        // literal, and /s /c keeps the outer quotes around the command.
        val cmdCommand = if (isBatchFile(request.executable)) {
            "\"${systemDirectory.resolve("cmd.exe")}\" /d /v:off /s /c \"$command\""
        } else {
            command
        }
        val data = buildString {
            append("set ").append(TOOL_VARIABLE).append('=')
            append(escapeBatchAssignmentValue(quoteTerminalArgument(request.executable.toString()))).append('\n')
            request.arguments.forEachIndexed { index, argument ->
                append("set ").append(ARGUMENT_VARIABLE_PREFIX).append(index).append('=')
                val quoted = if (isBatchFile(request.executable)) {
                    quoteBatchArgument(argument)
                } else {
                    quoteTerminalArgument(argument)
                }
                append(escapeBatchAssignmentValue(quoted)).append('\n')
            }
        }.replace("\n", "\r\n")
        val chcp = systemDirectory.resolve("chcp.com")
        val content = buildString {
            append("@echo off\r\n")
            // Code page 65001 makes the console read the script as UTF-8, which matches how the
            // file is written below.
            append("\"").append(chcp).append("\" 65001 > nul\r\n")
            // The set lines run with delayed expansion off, so a '!' in a value stays literal.
            append("setlocal DisableDelayedExpansion\r\n")
            append(data)
            append("setlocal EnableDelayedExpansion\r\n")
            append("rem Delayed expansion runs after cmd parses the control characters. Percent expansion can run argument text.\r\n")
            append("start \"\" /b /wait /i ").append(cmdCommand).append("\r\n")
            // The (goto) jump ends the script before del removes it; %~f0 is the script's own full
            // path.
            append("(goto) 2>nul & del /f /q \"%~f0\"\r\n")
        }
        Files.writeString(script, content, Charsets.UTF_8)
        return script
    } catch (failure: Throwable) {
        deleteScriptBestEffort(script)
        throw failure
    }
}

internal fun removeWindowsTerminalVariables(environment: Map<String, String>): Map<String, String> {
    return environment.filterKeys { !it.startsWith("TBX_TERMINAL_", ignoreCase = true) }
}

private fun isBatchFile(executable: Path): Boolean {
    // A path with no file name, or a name with no dot, gives null or "", and neither is in the
    // set. "run.CMD" gives "cmd".
    val extension = executable.fileName?.toString()?.substringAfterLast('.', "")?.lowercase(Locale.ROOT)
    return extension in BATCH_EXTENSIONS
}

// Doubles backslashes that precede a quote or the end, then escapes quotes, and wraps the value in quotes.
private fun quoteTerminalArgument(value: String): String {
    // Trace: a\"b becomes a\\"b, then a\\\"b, then it is quoted. A trailing backslash in C:\dir\
    // is doubled so it cannot escape the closing quote.
    val escaped = value.replace(BACKSLASHES_BEFORE_QUOTE) { it.value + it.value }
        .replace("\"", "\\\"")
    return "\"$escaped\""
}

// Wraps the value in quotes for a batch file. cmd.exe ignores backslashes, so quotes are doubled to keep
// the whole value inside one quoted region.
private fun quoteBatchArgument(value: String): String {
    return "\"${value.replace("\"", "\"\"")}\""
}

// Escapes cmd metacharacters so the value survives a "set NAME=value" line unchanged.
private fun escapeBatchAssignmentValue(value: String): String {
    return buildString {
        value.forEach { character ->
            when (character) {
                '^', '&', '|', '<', '>', '(', ')', '"' -> append('^').append(character)
                '%' -> append("%%")
                else -> append(character)
            }
        }
    }
}

private const val TOOL_VARIABLE = "TBX_TERMINAL_TOOL"
private const val ARGUMENT_VARIABLE_PREFIX = "TBX_TERMINAL_ARG_"
/**
 * Only the opening '%' is consumed and the name is captured in a lookahead, so in a%b%c% both "b"
 * and "c" are found.
 */
private val ENVIRONMENT_REFERENCE = Regex("%(?=([^%]+)%)")
private val DYNAMIC_VARIABLES = setOf(
    "cd", "date", "time", "random", "errorlevel", "cmdextversion", "cmdcmdline",
    "highestnumanodenumber", "__cd__", "__appdir__",
)

private val BATCH_EXTENSIONS = setOf("bat", "cmd")
/**
 * Matches a run of backslashes only when a quote or the end of the value follows.
 */
private val BACKSLASHES_BEFORE_QUOTE = Regex("\\\\+(?=\"|$)")
