/*
 * Builds Compose clipboard-copy controls. CopyToClipboard wraps caller content in a tooltip
 * showing the translated "global.copy" text, and lets that content call copy, which sends text to
 * the OS integration clipboard. The first CopyToClipboardButton draws a copy icon button inside
 * that wrapper; the second takes a fixed string and delegates to the first.
 */
package components

import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon.Companion as PointerIconDefaults
import androidx.compose.ui.input.pointer.pointerHoverIcon

import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration

import org.jetbrains.crystal.TooltipArea

import jewel.IconButton
import org.jetbrains.crystal.geometry.unit
import jewel.icons.Icon
import jewel.icons.icon.Copy as copy

/**
 * Default button size, slightly larger than the default 2.unit icon image so the icon sits inside
 * it.
 */
val COPY_BUTTON_SIZE = 2.25.unit

@Composable
fun CopyToClipboard(content: @Composable CopyToClipboardScope.() -> Unit) {
    val osIntegrationManager = LocalOsIntegration.current
    val i18n = LocalI18n.current
    // Without keys, remember keeps the first scope object across recompositions, so it holds the
    // osIntegrationManager read on first composition.
    val contentScope = remember {
        object : CopyToClipboardScope {
            override fun copy(text: String) {
                osIntegrationManager.setToClipboard(text)
            }
        }
    }

    TooltipArea(i18n.tr("global.copy")) {
        contentScope.content()
    }
}

@Composable
fun CopyToClipboardButton(
    contentDescription: String,
    imageSize: Float = 2.unit,
    size: Float = COPY_BUTTON_SIZE,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
    textProvider: () -> String
) {
    CopyToClipboard {
        // textProvider is only called inside onClick, so the text is read fresh at each click
        // rather than at composition.
        IconButton(
            icon = Icon.copy,
            imageSize = imageSize,
            size = size,
            contentDescription = contentDescription,
            onClick = { copy(textProvider()) },
            modifier = Modifier.pointerHoverIcon(PointerIconDefaults.Hand),
            tint = tint,
        )
    }
}

@Composable
fun CopyToClipboardButton(
    textToCopy: String,
    contentDescription: String,
    imageSize: Float = 2.unit,
    size: Float = COPY_BUTTON_SIZE,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
) {
    // Keyed on textToCopy, so the provider lambda is rebuilt only when the string changes and
    // stays the same instance otherwise.
    val textProvider: () -> String = remember(textToCopy) { { textToCopy } }
    CopyToClipboardButton(contentDescription, imageSize, size, tint, textProvider)
}
