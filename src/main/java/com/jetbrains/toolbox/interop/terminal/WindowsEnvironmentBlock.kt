/*
 * Builds the environment block given to CreateProcessW, as NAME=value entries encoded in UTF-16LE
 * and copied into native memory.
 */
package com.jetbrains.toolbox.interop.terminal

import com.sun.jna.Memory
import java.util.TreeMap

// Entries sorted case-insensitively, each NUL-terminated, with an extra NUL ending the block
internal fun windowsEnvironmentBlockContent(environment: Map<String, String>): String {
    // Names that differ only in case merge into one entry that keeps the first key's spelling and
    // the last value inserted.
    val sortedEnvironment = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER).apply { putAll(environment) }
    // An empty map yields only the two terminating NULs.
    return sortedEnvironment.entries.joinToString(
        separator = "\u0000",
        postfix = "\u0000\u0000",
    ) { (name, value) ->
        "$name=$value"
    }
}

internal fun windowsEnvironmentBlock(environment: Map<String, String>): Memory {
    val bytes = windowsEnvironmentBlockContent(environment).toByteArray(Charsets.UTF_16LE)
    return Memory(bytes.size.toLong()).also { it.write(0, bytes, 0, bytes.size) }
}
