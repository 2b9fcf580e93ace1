/*
 * Resolves settings.location.key inside the result's installPath and returns the absolute path. It
 * returns null when the key is empty or when FileUtils.resolveInside throws, in which case the
 * throwable goes to W7.i.c.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class FilePathResolver private constructor() {

    fun resolvePath(result: AnalysisResult): String? {
        val location = result.settings.location
        if (location.key.length == 0) {
            return null
        }
        val file: File = try {
            FileUtils.resolveInside(File(result.installPath), location.key)
        } catch (throwable: Throwable) {
            W7.i.c(throwable)
            return null
        }
        return file.absolutePath
    }
}
