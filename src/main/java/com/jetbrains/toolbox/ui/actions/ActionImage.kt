/*
 * Draws an action's icon by passing the ImageId's image, the optional content description and the
 * modifier on to Image.
 */
package com.jetbrains.toolbox.ui.actions

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.image
import org.jetbrains.crystal.Image

@Composable
fun ActionImage(image: ImageId, contentDescription: String? = null, modifier: Modifier = Modifier) {
    Image(image = image.image, contentDescription = contentDescription, modifier)
}
