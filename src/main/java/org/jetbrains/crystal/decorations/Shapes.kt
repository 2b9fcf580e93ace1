package org.jetbrains.crystal.decorations

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Shape

/** A fully round shape: a circle, or a pill on a longer element. */
val roundShape: Shape = CircleShape
