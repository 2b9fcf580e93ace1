/*
 * Contract for reading an executable's icon at a requested size, with null on failure.
 */
package com.jetbrains.toolbox.interop.icon

import java.awt.image.BufferedImage
import java.io.File

interface IconExtractor {

    fun extractIcon(executablePath: File, size: Int): BufferedImage?
}
