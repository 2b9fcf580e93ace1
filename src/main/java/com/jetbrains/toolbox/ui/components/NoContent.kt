package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit

/**
 * What a list shows when it has nothing to show: [text] in the secondary colour, centred, with the
 * caller's [icon] above it. [modifier] places the whole block, [contentModifier] the column inside.
 */
@Composable
fun NoContent(
  text: String,
  modifier: Modifier = Modifier,
  contentModifier: Modifier = Modifier,
  icon: (@Composable () -> Unit)? = null,
) {
  Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
    Column(
      contentModifier,
      verticalArrangement = Arrangement.spacedBy(1.unit),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      icon?.invoke()
      SecondaryText(text, textAlign = TextAlign.Center)
    }
  }
}

/**
 * The empty state with a [title] and, when the caller has more to say, a [body] below it.
 */
@Composable
fun NoContent(
  title: String,
  body: (@Composable () -> Unit)?,
  modifier: Modifier = Modifier,
) {
  Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      Text(title, textAlign = TextAlign.Center)
      body?.invoke()
    }
  }
}
