package jewel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.util.Base64

/**
 * Draws the image a base64 `data:` URL holds (such as a tool icon from the feed). A missing URL,
 * or one that does not decode to an image, leaves the space empty.
 */
@Composable
fun ImageFromDataUrl(dataUrl: String?, contentDescription: String?, modifier: Modifier = Modifier) {
    val bitmap = remember(dataUrl) { dataUrl?.let(::decodeDataUrlImage) }
    if (bitmap != null) {
        Image(bitmap, contentDescription, modifier)
    } else {
        Box(modifier)
    }
}

private fun decodeDataUrlImage(dataUrl: String): ImageBitmap? = runCatching {
    val bytes = Base64.getMimeDecoder().decode(dataUrl.substringAfter("base64,"))
    org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()
}.getOrNull()
