/*
 * Shows a text field where the user pastes SVG markup, either raw or as a base64 data URL, and
 * previews it as a 160 dp image inside a dashed, rounded border. The text lives in a remembered
 * MutableState<TextFieldValue>, which is read and written only through the two private helpers.
 * The image bytes are worked out inside a remember keyed on the current text. Blank input, or a
 * data URL with no payload, falls back to a 1×1 SVG with no content.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.feed.mediaTypeToRawData
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageType
import com.jetbrains.toolbox.ui.components.ImageFromData
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

internal object ComposableSingletonsKitchenSink11 {
  /**
   * Reading the text into temp during composition means each edit triggers recomposition, and it
   * also supplies the key for the image data below.
   */
  val content: @Composable RowScope.() -> Unit = {
    val empty =
        "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"1\" height=\"1\"/>"
    val textState = remember { mutableStateOf(TextFieldValue(text = "", selection = TextRange(0))) }
    val temp =
        readTextValue(textState).text
    // The image is decoded again only when the pasted text changes
    val data = remember(temp) {
      // Whitespace is trimmed first, so input made only of spaces or newlines counts as empty and
      // gets the placeholder SVG.
      val svgCode = readTextValue(textState).text.trim()
          .ifEmpty {
              empty
          }
      val decodedData = when {
          // Only this exact base64 prefix is treated as a data URL. Any other text, including a
          // non-base64 data URL, is sent on as raw SVG bytes in UTF-8.
          svgCode.startsWith("data:image/svg+xml;base64") -> {
              // Base64 data URL: use its payload, or the empty SVG if it has none
              val dataUrl = DataUrl(svgCode)
              mediaTypeToRawData(dataUrl)?.second ?: empty.toByteArray(Charsets.UTF_8)
          }
          else -> {
              svgCode.toByteArray(Charsets.UTF_8)
          }
      }
      ImageData(decodedData, ImageType.SVG)
    }
    VerticalZebra(1.unit) {
        Text(text = "Paste SVG string (can be Base64 encoded) below:")
        // With minLines and maxLines both 16, the field keeps a fixed height. Each edit stores the
        // whole TextFieldValue, so the cursor and selection are kept as well.
        BasicTextField(
          value = readTextValue(textState),
          onValueChange = { writeTextValue(textState, value = it) },
          modifier = Modifier.border(1.0.dp, CrystalPalette.General.primaryText.current).padding(1.unit).fillMaxWidth(),
          textStyle = LocalTextStyle.current.copy(color = CrystalPalette.General.primaryText.current),
          maxLines = 16,
          minLines = 16,
          cursorBrush = SolidColor(CrystalPalette.General.primaryText.current)
        )
        // The color is read once during composition and captured by the draw lambda.
        val borderColor = CrystalPalette.General.primaryText.current
        val borderModifier = Modifier.drawBehind(fun DrawScope.() {
            // This is half the 3 px stroke width. The stroke is centred on its path, so insetting
            // by this amount keeps it inside the bounds. For example, a box 320 px wide gets a
            // rectangle from 1.5 to 318.5.
            val innerPadding =
                3f / 2
            val dashLength =
                12f
            val cornerRadius = 4f
            val canvas = drawContext.canvas
            val paint =
                Paint().apply {
                this.color = borderColor
                this.style = PaintingStyle.Stroke
                this.strokeWidth = 3f
                // Equal 12 px on and off intervals draw the outline as dashes.
                this.pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(
                            dashLength,
                            dashLength
                        )
                    )
              }
            canvas.drawRoundRect(
                innerPadding,
                innerPadding,
                size.width - innerPadding,
                size.height - innerPadding,
                cornerRadius, cornerRadius, paint
            )
        })
        // The dashed border is drawn behind the image in the same 160 dp square.
        ImageFromData(data, borderModifier.size(160.dp))
    }
  }

  /**
   * Both helpers simply read or assign state.value. Compose observes these reads and writes like
   * any other state access.
   */
  private fun readTextValue(state: MutableState<TextFieldValue>): TextFieldValue {
    return state.value
  }

  private fun writeTextValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
  }
}
