/*
 * Renders a header bar above a fenced code block, with the block's language on the left and a copy
 * button on the right. Clicking the button runs the caller's onCopy, sets a remembered flag that
 * changes the button label, and launches a coroutine that clears the flag after three seconds. The
 * bar's background comes from a shared color value that holds separate light and dark variants.
 */
package com.jetbrains.toolbox.markdown.renderer.code

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.common.code.LanguageId
import com.jetbrains.toolbox.common.code.Languages
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.ThemeColor

@Composable
fun MarkdownCodeFenceCommandPalette(
    languageId: LanguageId,
    modifier: Modifier = Modifier,
    onCopy: () -> Unit
) {
    // Remembered so the copied state survives recomposition; only the click handler and its
    // delayed coroutine write it.
    var hasCopied by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(color = MarkdownCodeFenceCommandPaletteBackground.current)
            .padding(horizontal = 1.5.unit, vertical = 0.25.unit)
            .heightIn(min = 3.5.unit),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CompositionLocalProvider(
            LocalTextStyle provides MaterialTheme.typography.body2
        ) {
            // Plain text gets an empty Spacer, so SpaceBetween still pushes the button to the
            // right edge.
            if (languageId == Languages.Text) {
                Spacer(Modifier)
            } else {
                HorizontalZebra(0.5.unit, Modifier, Alignment.CenterVertically) {
                    languageId.zebraContent()
                }
            }
            val padding = PaddingValues(horizontal = 1.unit, vertical = 0.5.unit)
            // Keyed on onCopy and scope, so the lambda keeps its identity until either changes.
            // Earlier coroutines are not cancelled: clicks at 0 s and 1 s launch two resets, and
            // the first one clears the flag at 3 s, just 2 s after the second click.
            val onClickMemo = remember<() -> Unit>(onCopy, scope) {
                {
                    onCopy()
                    hasCopied = true
                    scope.launch {
                        delay(3000)
                        hasCopied = false
                    }
                }
            }
            Button(onClick = onClickMemo, text = true, padding = padding) {
                copiedButtonLabel(hasCopied)
            }
        }
    }
}

/**
 * Semi-transparent white in the light variant and black at 0.18 alpha in the dark one, so the code
 * block's own background shows through.
 */
private val MarkdownCodeFenceCommandPaletteBackground = ThemeColor(
    light = Color.White.copy(alpha = 0.5f),
    dark = Color.Black.copy(alpha = 0.18f)
)
