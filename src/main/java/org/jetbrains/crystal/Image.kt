/*
 * Lets Toolbox image types be drawn by the Compose Image composable. The Image overload converts
 * its argument to a UiImage and hands it on, and the UiImage overload resolves a SourceImage and
 * draws that image's painter.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.platform.ui.images.uiImage

/**
 * A null image stays null through the conversion and is drawn as the blank image.
 */
@Composable
/**
 * Same as [androidx.compose.foundation.Image] but supports [Image] from Toolbox
 */
fun Image(
    image: Image?,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) =
    Image(
        image = image?.uiImage,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        alpha = alpha,
        colorFilter = colorFilter,
    )

@Composable
/**
 * Same as [androidx.compose.foundation.Image] but supports [UiImage] from Toolbox
 */
fun Image(
    image: UiImage?,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    // A null image and a null resolveImage result both fall back to the blank image, so the
    // Compose Image is still called with a painter.
    val sourceImage: SourceImage = image?.resolveImage() ?: SourceImage.Blank
    // The qualified name calls the Compose composable instead of this file's overloads with the
    // same name.
    androidx.compose.foundation.Image(
        painter = sourceImage.painter(),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        alpha = alpha,
        // Images that don't allow tinting ignore the color filter
        colorFilter = colorFilter?.takeIf { sourceImage.allowTint },
    )
}
