/*
 * Keeps only entries whose name passes StringsKt.b against NAME_PART and that are directories
 * under dir.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter
import kotlin.text.StringsKt

internal object PrefixedDirectoryFilter : FilenameFilter {
    override fun accept(dir: File?, name: String) = StringsKt.b(name, NAME_PART, false) && File(dir, name).isDirectory

    private const val NAME_PART = ""
}
