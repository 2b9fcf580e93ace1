package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.shell.ShellEnvironment
import java.nio.file.Path

/**
 * Pulls a `.zip` archive apart into a target directory.
 *
 * Shipped implementation -> [SystemZipExtractor] (via [extractZip]).
 */
interface ZipExtractor {
    /**
     * Extracts [sourceFile] into [targetDir].
     */
    fun extract(
        installationPath: Path,
        processRunner: ProcessRunner,
        shellEnv: ShellEnvironment,
        sourceFile: Path,
        targetDir: Path,
    )
}
