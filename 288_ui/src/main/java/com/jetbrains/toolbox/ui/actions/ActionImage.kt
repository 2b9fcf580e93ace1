package com.jetbrains.toolbox.ui.actions

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.actions.ActionImage
import com.jetbrains.toolbox.platform.image.internal.image
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image

@Composable
fun ActionImage(image: ActionImage, contentDescription: String? = null, modifier: Modifier = Modifier) {
    // An Id is turned into an image through its image property before drawing, while a Key is passed to Icon
    // by its key alone.
    when (image) {
        is ActionImage.Id -> Image(image = image.imageId.image, contentDescription = contentDescription, modifier)
        is ActionImage.Key -> Icon(
            imageKey = image.imageKey,
            contentDescription = contentDescription,
            modifier = modifier,
        )
    }
}
