package com.jetbrains.toolbox.interop.icon

import java.awt.image.BufferedImage
import java.io.File

/**
 * This is the entry-point that combines all implementations to extract an icon together, returning
 * the first technique that succeeds.
 */
object CompositeIconExtractor : IconExtractor {

    /**
     * The shell lookup runs only when the portable executable reader returns null.
     */
    override fun extractIcon(executablePath: File, size: Int): BufferedImage? =
        PortableExecutableIconExtractor.extractIcon(executablePath, size)
            ?: ShellFolderIconExtractor.extractIcon(executablePath, size)
}
