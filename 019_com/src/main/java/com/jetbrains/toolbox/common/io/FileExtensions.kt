package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import java.io.File

private val invalidSymbolsRegex = Regex("\\.\\.|~")

operator fun File.div(path: String) = File(this, path)

/**
 * Resolves a relative path against the root directory and ensures the resulting path stays within it.
 *
 * Rejects paths containing invalid symbols (`..` or `~`), absolute paths, and paths that
 * resolve to a location outside the root directory tree.
 */
fun getPathUnderRootDirectory(rootDirectory: File, relativePath: String): File {
    // canonicalPath touches the file system, so this must not run on the main thread.
    assertNotMainThread("java.io.File.canonicalPath")

    // Any `..` or `~` anywhere is rejected, even inside a single name such as "a..b".
    require(!invalidSymbolsRegex.containsMatchIn(relativePath)) {
        "Invalid symbols in path: $relativePath"
    }
    require(!File(relativePath).isAbsolute) {
        "Specified path is absolute, but expected relative path to install directory: $relativePath"
    }

    val fileCanonicalPath = File(rootDirectory, relativePath).canonicalPath
    val destCanonicalPath = rootDirectory.canonicalPath
    // The prefix comparison ignores case only on Windows.
    check(
        fileCanonicalPath.equals(destCanonicalPath, Os.isWindows()) ||
            fileCanonicalPath.startsWith(destCanonicalPath.trimEnd(File.separatorChar) + File.separator, Os.isWindows())
    ) {
        "Resulting path '$fileCanonicalPath' must be strictly under '${rootDirectory.path}'"
    }
    // The result is canonical, with symlinks resolved.
    return File(fileCanonicalPath)
}
