package com.jetbrains.toolbox.packageextractor

import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.exists

/**
 * Looks for the 7zip executable in the application directory ({applicationDir}/7z.exe),
 * and otherwise in the directory the process was started from.
 */
class NearExecutable7zLocator(private val applicationDir: Path) : SevenZipLocator {
    override val executablePath: Path get() {
        val inAppDir = applicationDir.resolve("7z.exe")
        if (inAppDir.exists()) return inAppDir

        // Fallback to the process's working directory when the application directory has no copy.
        val inUserDir = Paths.get(System.getProperty("user.dir")).resolve("7z.exe")
        if (inUserDir.exists()) return inUserDir

        // Throws IllegalStateException; each call searches again, nothing is cached.
        error("Failed to find 7zip executable")
    }
}
