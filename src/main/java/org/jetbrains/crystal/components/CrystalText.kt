package org.jetbrains.crystal.components

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

/** The kit's text: [text] in [style], at most [maxLines] lines, cut by [overflow]. */
@Composable
fun CrystalText(
    text: String,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
    overflow: TextOverflow = TextOverflow.Clip,
) = Text(text, maxLines = maxLines, style = style, overflow = overflow)
