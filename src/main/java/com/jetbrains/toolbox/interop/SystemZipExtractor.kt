/*
 * Provides the shipped ZipExtractor as a stateless singleton that passes every argument, unchanged
 * and in the same order, to the top-level extractZip function.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.shell.ShellEnvironment
import java.nio.file.Path

/**
 * Default [ZipExtractor]: a straight delegate to [extractZip].
 */
object SystemZipExtractor : ZipExtractor {
    override fun extract(
        installationPath: Path,
        processRunner: ProcessRunner,
        shellEnv: ShellEnvironment,
        sourceFile: Path,
        targetDir: Path,
    ) {
        extractZip(
            installationPath,
            processRunner,
            shellEnv,
            sourceFile,
            targetDir
        )
    }
}
