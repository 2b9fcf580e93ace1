/*
 * Turns file text into VmOptions with blank lines dropped, or copies a given list into a new
 * mutable one.
 */
package com.jetbrains.toolbox

import java.io.File

class VmOptionsParser {

    fun parseFile(file: File): VmOptions {
        return parse(file.readText(PlatformInfo.instance.charset))
    }

    fun parse(options: String): VmOptions {
        return fromList(options.lineSequence().filterNot { it.isBlank() }.toList())
    }

    fun fromList(options: List<String>): VmOptions {
        return VmOptions(options.toMutableList())
    }
}
