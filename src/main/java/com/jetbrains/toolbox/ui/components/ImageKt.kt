/*
 * Renders an image from a data URI or from already decoded image data, and draws a rounded
 * placeholder when there is nothing to show. ImageFromDataUrl decodes the URI into a media type
 * and raw bytes and looks up a matching ImageType. It passes the resulting ImageData, or null, to
 * ImageFromData. That function draws through the crystal Image or falls back to the placeholder. A
 * greyscale colour filter is also provided.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.layout.ContentScale
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageDataResource
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.platform.mime.toRawData
import com.jetbrains.toolbox.tools.image.mediaType
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor
import org.tinylog.kotlin.Logger

@Deprecated(message = "Use `org.jetbrains.crystal.Image` instead")
@Composable
fun ImageFromDataUrl(
    imageContent: DataUri?,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    // Keyed on imageContent so the URI is decoded again only when it changes, not on every
    // recomposition.
    val data = remember(imageContent) {
        // The decoded pair is split into its media type and bytes, so a null URI or a failed
        // decode gives null data rather than an error.
        imageContent?.toRawData()?.let { (mediaType, rawData) ->
            val imageType = ImageType.entries.firstOrNull { it.mediaType.presentation() == mediaType }
            if (imageType == null) {
                // Only the first 100 characters are logged so a long encoded payload does not
                // flood the log.
                Logger.warn("Unknown media type $mediaType for image data URI ${imageContent.value.take(100)}...")
                // Returning null here sends the unknown type down the same placeholder path as a
                // missing URI.
                null
            } else {
                ImageData(rawData, imageType)
            }
        }
    }

    ImageFromData(
        imageData = data,
        modifier = modifier,
        contentDescription = contentDescription,
        contentScale = contentScale,
        alpha = alpha,
        colorFilter = colorFilter,
    )
}

@Deprecated(message = "Use `org.jetbrains.crystal.Image` instead")
@Composable
fun ImageFromData(
    imageData: ImageData?,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    // A null URI or an unrecognised media type ends up here, drawing a placeholder that still
    // applies the caller's modifier.
    if (imageData == null) {
        Fallback(modifier)
        return
    }

    // The data is wrapped in an ImageDataResource so the crystal Image can take it as its image
    // source.
    Image(
        image = ImageDataResource(imageData).image,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        alpha = alpha,
        colorFilter = colorFilter,
    )
}

@Composable
private fun Fallback(modifier: Modifier = Modifier) {
    // A Spacer has no content of its own, so the placeholder's size comes only from the caller's
    // modifier; without a size it takes up no space.
    Spacer(
        modifier.background(
            color = ImagePlaceholderBackgroundColor.current,
            shape = RoundedCornerShape(ImagePlaceholderCornerRadius),
        ),
    )
}

/**
 * This is a theme colour, so it is read through current at composition and follows the active
 * theme.
 */
private val ImagePlaceholderBackgroundColor: ThemeColor = CrystalPalette.General.hover
private val ImagePlaceholderCornerRadius = 0.5.unit

/**
 * Saturation 0 removes all colour, so the image is drawn in greyscale.
 */
fun ColorFilter.Companion.blackAndWhite(): ColorFilter =
    colorMatrix(ColorMatrix().apply { setToSaturation(0f) })
