/*
 * Pairs a decoded BufferedImage with a Long size, compared by value.
 */
package com.jetbrains.toolbox.interop

import java.awt.image.BufferedImage

internal data class DecodedImage(val image: BufferedImage, val size: Long)
