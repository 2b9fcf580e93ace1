/*
 * Maps a File to its name, the final path segment without any parent directories.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object FileNameExtractor : Lambda<String>(1), Function1<File, String> {
    override operator fun invoke(file: File): String {
        val name = file.name
        return name
    }
}
