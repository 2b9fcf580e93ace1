/*
 * Extracts a gzip-compressed tar archive into a directory by running the system tar command, only
 * on Unix, and throws IOException with the captured output when tar exits nonzero.
 */
package com.jetbrains.app.archive

import com.jetbrains.app.daemon.os.process.CommandRunner
import com.jetbrains.app.os.Os
import java.io.IOException
import java.nio.file.Path

suspend fun untar(archive: Path, destinationDirectory: Path, stripComponents: Int) {
    require(Os.isUnix) { "tar.gz extraction is only supported on Unix, but the current OS is ${Os.current}" }

    val command = buildList {
        add("tar")
        add("-xzf")
        add(archive.toString())
        add("-C")
        add(destinationDirectory.toString())
        // Zero or negative values add no flag; with 1, an entry a/b/c.txt lands as b/c.txt.
        if (stripComponents > 0) {
            add("--strip-components=$stripComponents")
        }
    }

    val result = CommandRunner.runCapturingOutput(command)
    if (result.exitCode != 0) throw IOException(
        "Failed to extract tar '$archive' to '$destinationDirectory'. Exit code ${result.exitCode}), output:\n${result.output.getOrNull() ?: "<empty>"}"
    )
}
