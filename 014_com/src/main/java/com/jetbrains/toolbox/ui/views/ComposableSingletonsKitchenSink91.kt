/*
 * Renders a demo that turns text typed into a field into SVG image data and shows it inside a
 * padded vertical layout. The field state and the derived ImageData are both remembered. The image
 * is rebuilt only when the field's text changes, and both are then handed to KitchenSink91Content.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.feed.mediaTypeToRawData
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageType
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

internal object ComposableSingletonsKitchenSink91 {
    @Composable
    fun invoke(rowScope: RowScope) {
        val emptySvg = """<svg xmlns="http://www.w3.org/2000/svg" width="1" height="1"/>"""
        val textState = remember { mutableStateOf(TextFieldValue(""))}
        // Accepts either raw SVG markup or a base64 SVG data URL; falls back to an empty SVG
        val imageData = remember(textState.value.text) {
            // Whitespace-only input counts as empty, so a blank field still yields the valid 1x1
            // SVG instead of zero bytes.
            val strSvg = textState.value.text.trim().ifEmpty { emptySvg }
            val data = if (strSvg.startsWith("""data:image/svg+xml;base64""")) {
                // The prefix check is case-sensitive. If the data URL cannot be decoded to raw
                // bytes, the empty SVG is used instead.
                mediaTypeToRawData(DataUrl(strSvg))?.second ?: emptySvg.encodeToByteArray()
            }
            else {
                strSvg.encodeToByteArray()
            }
            ImageData(data, ImageType.SVG)
        }

        VerticalZebra (
            topPadding = 1.unit
        ) {
            KitchenSink91Content(imageData, textState)
        }
    }
}
