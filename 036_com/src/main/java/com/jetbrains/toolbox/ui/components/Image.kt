/*
 * Shows images from data URLs or raw bytes in Compose and draws a placeholder box until decoding
 * finishes or when it fails. ImageFromDataUrl splits the URL into a media type and bytes inside an
 * effect, then ImageFromData sends SVG bytes to a parsed painter that is cached per distinct
 * content and sends all other bytes to a Skia-decoded bitmap. Each loader keeps its result in
 * remembered state that starts as null, and AsyncImage draws whatever that state holds at the
 * moment. A grayscale color filter helper is also defined for callers to pass as colorFilter.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.github.weisj.jsvg.parser.SVGLoader
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.feed.mediaTypeToRawData
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageType

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.skia.Image as SkiaImage
import org.tinylog.kotlin.Logger

@Composable
fun ImageFromDataUrl(
    imageContent: DataUrl?,
    modifier: Modifier = Modifier,
    placeholder: @Composable (Modifier) -> Unit = {
        ImagePlaceholder(modifier = modifier)
    },
    contentDescription: String? = null,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
) {
    // Media type and decoded bytes of the data URL
    var imageData by remember { mutableStateOf<Pair<String, ByteArray>?>(null) }
    // The state is read before the effect runs, so the first composition always shows the
    // placeholder and the image appears on the recomposition that follows the assignment.
    imageData?.let { (mediaType, rawData) ->
        val imageType = if (mediaType == "image/svg+xml") ImageType.SVG else ImageType.PNG
        ImageFromData(
            imageData = ImageData(rawData, imageType),
            modifier = modifier,
            placeholder = placeholder,
            contentDescription = contentDescription,
            alpha = alpha,
            colorFilter = colorFilter,
        )
    } ?: placeholder(modifier)
    // Keyed on imageContent, so a new URL reruns the decode while the previous image stays on
    // screen until the new value is assigned. A null URL sets the state to null and brings back
    // the placeholder.
    LaunchedEffect(imageContent) {
        imageData = imageContent?.mediaTypeToRawData()
    }
}

@Composable
fun ImageFromData(
    imageData: ImageData?,
    modifier: Modifier = Modifier,
    placeholder: @Composable (Modifier) -> Unit = {
        ImagePlaceholder(modifier = modifier)
    },
    contentDescription: String? = null,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
) {
    // A null imageData falls through to the placeholder; every type other than SVG is decoded as a
    // bitmap.
    imageData?.let { (content, imageType) ->
        when (imageType) {
            ImageType.SVG ->
                AsyncSvgImage(
                    content = content,
                    modifier = modifier,
                    placeholder = placeholder,
                    contentDescription = contentDescription,
                    alpha = alpha,
                    colorFilter = colorFilter,
                )

            else ->
                AsyncBitmapImage(
                    content = content,
                    modifier = modifier,
                    placeholder = placeholder,
                    contentDescription = contentDescription,
                    alpha = alpha,
                    colorFilter = colorFilter,
                )
        }
    } ?: placeholder(modifier)
}

@Composable
private fun <T> AsyncImage(
    painterOrBitmap: T,
    modifier: Modifier = Modifier,
    placeholder: @Composable (Modifier) -> Unit = { ImagePlaceholder(modifier = modifier) },
    contentDescription: String? = null,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
) {
    // A null value, which the loaders hold while loading and after a parse failure, is neither a
    // Painter nor an ImageBitmap, so it ends in the placeholder branch.
    when (painterOrBitmap) {
        is Painter ->
            Image(
                painter = painterOrBitmap,
                contentDescription = contentDescription,
                modifier = modifier,
                alpha = alpha,
                colorFilter = colorFilter,
            )

        is ImageBitmap ->
            Image(
                bitmap = painterOrBitmap,
                contentDescription = contentDescription,
                modifier = modifier,
                alpha = alpha,
                colorFilter = colorFilter,
            )

        else -> placeholder(modifier)
    }
}

@Composable
private fun AsyncSvgImage(
    content: ByteArray,
    modifier: Modifier = Modifier,
    placeholder: @Composable (Modifier) -> Unit = { ImagePlaceholder(modifier = modifier) },
    contentDescription: String? = null,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
) {
    var bitmap by remember { mutableStateOf<JSvgPainter?>(null) }
    AsyncImage(bitmap, modifier, placeholder, contentDescription, alpha, colorFilter)
    // The cache is keyed by a copy of the bytes, so a new array with the same bytes reuses the
    // parsed painter and different bytes never share an entry.
    LaunchedEffect(content) {
        // ConcurrentHashMap.computeIfAbsent records no mapping when the function returns null. A
        // failed parse is therefore not cached and is tried again the next time the same bytes
        // arrive.
        bitmap = svgCache.computeIfAbsent(ByteBuffer.wrap(content.copyOf())) { _ ->
            try {
                JSvgPainter(content)
            } catch (t: Throwable) {
                Logger.warn(t, "Failed to parse SVG image")
                null
            }
        }
    }
}

@Composable
private fun AsyncBitmapImage(
    content: ByteArray,
    modifier: Modifier = Modifier,
    placeholder: @Composable (Modifier) -> Unit = { ImagePlaceholder(modifier = modifier) },
    contentDescription: String? = null,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
) {
    var bitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    AsyncImage(bitmap, modifier, placeholder, contentDescription, alpha, colorFilter)
    // ByteArray.hashCode is identity-based, so this key changes only when a different array
    // instance arrives. A new array holding the same bytes is decoded again, and nothing on this
    // path is cached.
    LaunchedEffect(content.hashCode()) {
        // Decode errors are caught and logged, and the state becomes null, which leaves the
        // placeholder showing instead of failing the composition.
        bitmap = try {
            SkiaImage.makeFromEncoded(content).toComposeImageBitmap()
        } catch (t: Throwable) {
            Logger.warn(t, "Failed to parse bitmap image")
            null
        }
    }
}

/**
 * Fills the given modifier's area with the theme color's current value, clipped to rounded corners
 * of one unit, so it takes the size the caller gives the image.
 */
@Composable
fun ImagePlaceholder(
    modifier: Modifier = Modifier,
    color: ThemeColor = CrystalPalette.General.hover,
    shape: Shape = RoundedCornerShape(1.unit),
) = Box(modifier = modifier.background(color = color.current, shape = shape))

fun ColorFilter.Companion.blackAndWhite(): ColorFilter {
    val grayMatrix = ColorMatrix()
    // Saturation 0 turns every pixel into its gray level and keeps alpha, so passing this as
    // colorFilter draws any of the images above in grayscale.
    grayMatrix.setToSaturation(0F)
    return ColorFilter.colorMatrix(grayMatrix)
}

/**
 * Entries are only ever added, so every distinct SVG content stays in memory for the life of the
 * process.
 */
private val svgCache: ConcurrentHashMap<ByteBuffer, JSvgPainter?> = ConcurrentHashMap()

private val svgLoader = SVGLoader()
