package com.jetbrains.toolbox.common.io

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.FileExtension
import java.io.File

operator fun File.div(path: String): File = File(this, path)

fun FileExtension.matches(path: okio.Path) = path.name.endsWith(".${this.value}")

/**
 * Rejects "..", or "~" anywhere, so names like "a..b" are refused too.
 */
private val invalidSymbolsRegex = "\\.\\.|~".toRegex()

/**
 * Accepts [rootDirectory: File] and [relativePath: String] relative to a root directory.
 *
 * Verifies that [relativePath] is an actual relative path to the root directory.
 *
 * Returns [File] inside of a [rootDirectory].
 *
 * Throws [IllegalArgumentException] in case of some invalid symbols inside a [relativePath].
 *
 * Throws [IllegalArgumentException] in case of a [relativePath] that has absolute path instead.
 *
 * Throws [IllegalStateException] in case the resulting path is not under the [rootDirectory].
 *
 * Can block the current thread.
 *
 */
fun getPathUnderRootDirectory(rootDirectory: File, relativePath: String): File {
    // canonicalPath touches the file system and can block.
    assertNotMainThread("java.io.File.canonicalPath")
    require(!invalidSymbolsRegex.containsMatchIn(relativePath)) {
        "Invalid symbols in path: $relativePath"
    }
    require(!File(relativePath).isAbsolute) {
        "Specified path is absolute, but expected relative path to install directory: $relativePath"
    }
    // Canonicalising resolves "." segments and symbolic links, so a link leading outside the root
    // fails the check below.
    val path = File(rootDirectory, relativePath).canonicalPath
    val rootPath = rootDirectory.canonicalPath
    // Windows paths compare case-insensitively.
    check(
        path.equals(rootPath, ignoreCase = Os.isWindows) ||
            path.startsWith(rootPath.trimEnd(File.separatorChar) + File.separator, ignoreCase = Os.isWindows)
    ) {
        "Resulting path '$path' must be strictly under '${rootDirectory.path}'"
    }

    return File(path)
}
