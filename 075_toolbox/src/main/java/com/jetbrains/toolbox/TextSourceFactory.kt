package com.jetbrains.toolbox

import java.io.File

/**
 * Reads options from a text file by splitting by newlines.
 */
object TextSourceFactory {
    /**
     * Reads options from a file by splitting the file by newlines
     */
    fun loadFile(file: File): OptionsFile = loadText(file.readText(PlatformInfo.defaultCharset))

    /**
     * Reads options from a string by splitting the string by newlines, skipping blank lines.
     */
    fun loadText(options: String): OptionsFile = options.lines()
        .filterNot { it.isBlank() }
        .toMutableList()
        .let { OptionsFile(it) }

    fun fromLines(lines: List<String>): OptionsFile = lines.toMutableList().let(::OptionsFile)
}
