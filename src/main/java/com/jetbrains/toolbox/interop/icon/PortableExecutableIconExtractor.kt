/*
 * Reads the icon directly from the executable's file contents through PortableExecutable. Any
 * exception becomes a logged warning and a null result, so a caller can fall back to another
 * method.
 */
package com.jetbrains.toolbox.interop.icon

import com.jetbrains.toolbox.interop.PortableExecutable
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Paths
import org.tinylog.kotlin.Logger

/**
 * Extracts a Windows portable executable icon.
 */
object PortableExecutableIconExtractor : IconExtractor {

    override fun extractIcon(executablePath: File, size: Int): BufferedImage? {
        return runCatching {
            // use closes the PortableExecutable even when extractIcon throws.
            PortableExecutable(Paths.get(executablePath.absolutePath)).use {
                it.extractIcon(size)
            }
        }.getOrElse {
            Logger.warn(it, "Cannot read icon from $executablePath using PortableExecutable")
            null
        }
    }
}
