package com.jetbrains.toolbox.ui

import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/**
 * The application's icon images, read from the program's resources (null where one is missing).
 */
internal object Icons {
  val appIcon: BufferedImage? = Thread.currentThread().contextClassLoader.getResourceAsStream("toolbox.png")?.use { ImageIO.read(it) }
}
