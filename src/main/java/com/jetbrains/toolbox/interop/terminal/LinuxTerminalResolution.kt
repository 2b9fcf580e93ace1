/*
 * Chooses a Linux terminal for running commands from a fixed table of known executables, each
 * paired with the arguments placed before the command. resolveLinuxTerminal walks a preference
 * chain: the TERMINAL variable, then xdg-terminal-exec, then x-terminal-emulator, then terminals
 * listed for the XDG_CURRENT_DESKTOP components, and finally the first table entry found. Every
 * lookup receives the caller's path string. Other functions find a terminal by id, list all the
 * terminals found, or wrap an absolute executable path given by the user.
 */
package com.jetbrains.toolbox.interop.terminal

import com.jetbrains.toolbox.interop.LINUX_CUSTOM_TERMINAL_ID
import com.jetbrains.toolbox.interop.TerminalApplication
import com.jetbrains.toolbox.interop.TerminalId
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import org.tinylog.kotlin.Logger

private const val XDG_TERMINAL_EXEC = "xdg-terminal-exec"

private const val X_TERMINAL_EMULATOR = "x-terminal-emulator"

/**
 * Tried in order.
 */
internal val LINUX_TERMINALS = listOf(
    LinuxTerminalSpec(
        XDG_TERMINAL_EXEC,
        "XDG terminal",
        emptyList(),
        LinuxTerminalCommandMode.ARGUMENT_VECTOR,
    ),
    LinuxTerminalSpec(X_TERMINAL_EMULATOR, "Default terminal emulator", listOf("-e")),
    LinuxTerminalSpec("ptyxis", "Ptyxis", listOf("--")),
    LinuxTerminalSpec("kgx", "Console", listOf("--")),
    LinuxTerminalSpec("gnome-terminal", "GNOME Terminal", listOf("--")),
    LinuxTerminalSpec("konsole", "Konsole", listOf("-e")),
    LinuxTerminalSpec("xfce4-terminal", "Xfce Terminal", listOf("-x")),
    LinuxTerminalSpec("mate-terminal", "MATE Terminal", listOf("-x")),
    LinuxTerminalSpec("terminator", "Terminator", listOf("-x")),
    LinuxTerminalSpec("lxterminal", "LXTerminal", listOf("-e")),
    LinuxTerminalSpec("qterminal", "QTerminal", listOf("-e")),
    LinuxTerminalSpec("kitty", "kitty", emptyList()),
    LinuxTerminalSpec("alacritty", "Alacritty", listOf("-e")),
    LinuxTerminalSpec("ghostty", "Ghostty", listOf("-e")),
    LinuxTerminalSpec("wezterm", "WezTerm", listOf("start", "--")),
    LinuxTerminalSpec("foot", "foot", emptyList()),
    LinuxTerminalSpec("xterm", "XTerm", listOf("-e")),
    LinuxTerminalSpec("urxvt", "rxvt-unicode", listOf("-e")),
)

/** Keyed by lowercase `XDG_CURRENT_DESKTOP` components. */
private val DESKTOP_TERMINALS = mapOf(
    "gnome" to listOf("ptyxis", "kgx", "gnome-terminal"),
    "ubuntu" to listOf("ptyxis", "kgx", "gnome-terminal"),
    "budgie" to listOf("ptyxis", "kgx", "gnome-terminal"),
    "pop" to listOf("ptyxis", "kgx", "gnome-terminal"),
    "unity" to listOf("ptyxis", "kgx", "gnome-terminal"),
    "kde" to listOf("konsole"),
    "xfce" to listOf("xfce4-terminal"),
    "mate" to listOf("mate-terminal"),
    "x-cinnamon" to listOf("gnome-terminal"),
    "lxqt" to listOf("qterminal"),
    "lxde" to listOf("lxterminal"),
)

/** Resolves user, desktop and portable-fallback defaults in order of preference. */
internal fun resolveLinuxTerminal(path: String?, environment: Map<String, String>): LinuxTerminal? {
    // TERMINAL is used only when it is a single token, so "kitty -1" is ignored. A full path such
    // as /usr/bin/kitty is reduced to "kitty" and looked up through the table, so the given file
    // itself is never checked.
    environment["TERMINAL"]?.trim()?.takeIf { it.isNotEmpty() && it.none(Char::isWhitespace) }?.let { value ->
        val userDefault = resolveByExecutableName(path, value.substringAfterLast('/'))
        if (userDefault != null) return userDefault
        Logger.debug("TERMINAL=$value is not a known terminal on PATH, so it is ignored")
    }
    // Both are looked up before the desktop lists, so a system-wide choice wins over a desktop
    // guess.
    resolveByExecutableName(path, XDG_TERMINAL_EXEC)?.let { return it }
    resolveByExecutableName(path, X_TERMINAL_EMULATOR)?.let { return it }

    val desktop = environment["XDG_CURRENT_DESKTOP"].orEmpty()
    // Components are tried in order, so "ubuntu:GNOME" tries the ubuntu list and then the gnome
    // list. Unknown names are skipped, and a missing variable gives one empty component that
    // matches nothing.
    for (component in desktop.split(':')) {
        val candidates = DESKTOP_TERMINALS[component.trim().lowercase()] ?: continue
        for (executableName in candidates) {
            resolveByExecutableName(path, executableName)?.let { return it }
        }
    }
    // The last resort is the first entry in table order that resolves, or null if none does.
    return LINUX_TERMINALS.firstNotNullOfOrNull { it.resolve(path) }
}

/**
 * Null both for an id not in the table and for a known terminal that does not resolve.
 */
internal fun findLinuxTerminal(id: TerminalId, path: String?): LinuxTerminal? =
    LINUX_TERMINALS.firstOrNull { it.application.id == id }?.resolve(path)

/** The user may point at a terminal that Toolbox does not know about. */
internal fun customLinuxTerminal(executable: String): LinuxTerminal? {
    val executablePath = try {
        Path.of(executable.trim())
    } catch (_: InvalidPathException) {
        return null
    }
    // Relative names are rejected rather than searched on the path, and isRegularFile follows
    // symlinks.
    if (!executablePath.isAbsolute || !Files.isRegularFile(executablePath) || !Files.isExecutable(executablePath)) return null
    val name = executablePath.fileName?.toString() ?: return null
    // The file name becomes the display name, and "-e" is assumed as the option before the
    // command.
    return LinuxTerminal(
        executablePath,
        TerminalApplication(LINUX_CUSTOM_TERMINAL_ID, name),
        listOf("-e"),
        LinuxTerminalCommandMode.SINGLE_EXECUTABLE,
    )
}

/**
 * Sorted by case-insensitive display name, then by id, so table order does not set the list order.
 */
internal fun discoverLinuxTerminals(path: String?): List<LinuxTerminal> =
    LINUX_TERMINALS.mapNotNull { it.resolve(path) }
        .sortedWith(compareBy({ it.application.productName.lowercase() }, { it.application.id.value }))

/**
 * Names missing from the table give null even if such a file is on the path.
 */
private fun resolveByExecutableName(path: String?, name: String): LinuxTerminal? =
    LINUX_TERMINALS.firstOrNull { it.executableName == name }?.resolve(path)

/** Looks up [name] as a regular executable file in the colon-separated [path] directories. */
internal fun findExecutable(path: String?, name: String): Path? {
    // A null path means no search. Empty entries from "::" or a trailing colon are dropped and do
    // not stand for the current directory, and a directory that is not a valid path is skipped.
    val directories = path?.split(':') ?: return null
    return directories.asSequence()
        .filter { it.isNotEmpty() }
        .mapNotNull { directory ->
            try {
                Path.of(directory).resolve(name)
            } catch (_: InvalidPathException) {
                null
            }
        }
        .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
}
