package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.SpacedColumn

/**
 * Text to be read as it is (a key path, a host, a fingerprint): monospaced, on an island, under its
 * title when one is given.
 */
@Composable
fun CodeBlock(text: String, title: String? = null) {
    title?.let { Text(it) }
    Island(padding = PaddingValues(0.75.unit)) {
        Text(text, fontFamily = FontFamily.Monospace)
    }
}

/**
 * A bulleted list, one line an item.
 */
@Composable
fun Bulletpoints(items: List<String>) {
    SpacedColumn(0.5.unit) {
        items.forEach { item ->
            HorizontalZebra(0.75.unit, Modifier.padding(start = 6.dp)) {
                Text("•")
                Text(item)
            }
        }
    }
}

@Composable
fun Bulletpoints(vararg items: String) = Bulletpoints(items.toList())
