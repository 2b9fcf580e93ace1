/*
 * Resolves the patch metadata version of a context as a path inside the context's own directory
 * using FileUtils.resolveInside, and returns it as an absolute path, or null for an empty version.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W9

class FilePathResolver private constructor() {
    fun resolvePath(context: AppContext): String? {
        val patchMetadata = context.getData().getPatchMetadata()
        if (patchMetadata.getVersion().length != 0) {
            val resolved: File
            try {
                resolved = FileUtils.resolveInside(File(context.getPath()), patchMetadata.getVersion())
            } catch (exception: Throwable) {
                W9.i.c(exception)
                return null
            }
            return resolved.absolutePath
        }
        return null
    }
}
