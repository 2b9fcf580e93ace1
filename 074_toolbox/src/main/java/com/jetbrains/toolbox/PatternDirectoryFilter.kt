/*
 * Accepts only directories whose name makes Cw, built from the pattern followed by a fixed label,
 * return true from a.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import kotlin.text.Cw

internal class PatternDirectoryFilter(val pattern: String) : FileFilter {

    companion object {
        private val label = ""
    }

    override fun accept(file: File): Boolean {
        val matchesPattern = Cw(pattern + label).a(file.name)
        return matchesPattern && file.isDirectory
    }
}
