/*
 * Keeps map entries whose key, read as a file path, names an existing file or directory.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import java.io.File

object ExistingFileFilter : (Map.Entry<String, fN>) -> Boolean {

    override operator fun invoke(arg: Map.Entry<String, fN>): Boolean {
        return entryFileExists(arg)
    }

    fun entryFileExists(arg: Map.Entry<String, fN>) = File(arg.key).exists()
}
