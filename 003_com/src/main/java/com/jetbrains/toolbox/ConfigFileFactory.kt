/*
 * Builds ConfigFile objects from a file, text or line list; file text is read with the platform
 * charset and blank lines are dropped.
 */
package com.jetbrains.toolbox

import java.io.File

class ConfigFileFactory internal constructor() {


    fun loadFile(file: File): ConfigFile {
        return parseText(file.readText(PlatformInfo.getCharset()))
    }

    fun parseText(text: String): ConfigFile {
        return ConfigFile(text.lines().filter {
            !it.isBlank()
        }.toMutableList())
    }

    fun fromLines(lines: List<String>): ConfigFile = ConfigFile(lines.toMutableList())
}
