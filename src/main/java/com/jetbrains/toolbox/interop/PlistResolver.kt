package com.jetbrains.toolbox.interop

import java.nio.file.Path

/**
 * Callers must handle a null result when a bundle's executable is unresolvable.
 */
interface PlistResolver {

    /**
     * Get the executable path from an app bundle, or null if it cannot be resolved.
     */
    fun resolveExecutablePath(bundlePath: Path): Path?
}
