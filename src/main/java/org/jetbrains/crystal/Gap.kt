package org.jetbrains.crystal

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** An empty square of [size] between two neighbours of a row or column. */
@Composable
fun Gap(size: Dp) = Spacer(Modifier.size(size))
