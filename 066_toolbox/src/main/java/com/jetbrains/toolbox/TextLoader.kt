/*
 * Builds ConfigFile objects from a file, a text or a list of lines, dropping blank lines except
 * when lines are passed directly.
 */
package com.jetbrains.toolbox

import java.io.File

class TextLoader private constructor() {
    fun loadFile(file: File): ConfigFile = loadText(file.readText(OsType.charset))

    fun loadText(content: String) = ConfigFile(
        content
            .lines()
            .filter { it.isNotBlank() }
            .toList()
    )

    fun loadLines(content: List<String>) = ConfigFile(content.toList())
}
