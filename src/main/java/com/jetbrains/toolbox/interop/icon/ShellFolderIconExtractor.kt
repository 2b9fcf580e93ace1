/*
 * Asks the platform shell, through the internal ShellFolder API, for the file's icon and copies it
 * into a new ARGB image. Any exception along the way is logged and yields null.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.toolbox.interop.icon

import java.awt.AlphaComposite
import java.awt.image.BufferedImage
import java.io.File
import javax.swing.ImageIcon
import org.tinylog.kotlin.Logger
import sun.awt.shell.ShellFolder

/**
 * This is an internal implementation of [IconExtractor] that uses the sun.awt.shell.ShellFolder
 * to extract the icon of an executable.
 */
object ShellFolderIconExtractor : IconExtractor {

    override fun extractIcon(executablePath: File, size: Int): BufferedImage? {
        return runCatching {
            val shellFolder = ShellFolder.getShellFolder(executablePath)
            // The output takes the icon's own width and height, which need not match the requested
            // size.
            val icon = ImageIcon(shellFolder.getIcon(size, size))

            val image = BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
            val g = image.createGraphics()
            // Src overwrites the destination pixels, so the icon's alpha values are copied
            // unchanged instead of blended onto the blank image.
            g.composite = AlphaComposite.Src
            icon.paintIcon(null, g, 0, 0)
            g.dispose()
            image
        }.getOrElse {
            Logger.warn(it, "Cannot read icon from $executablePath using ShellFolder")
            null
        }
    }
}
