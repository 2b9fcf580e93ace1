package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.images.GenericImageKeys

/**
 * An eye that shows or hides the secrets of a form: open while [showSecrets] is true; a click
 * flips it.
 */
@Composable
fun ShowSecretToggle(showSecrets: MutableState<Boolean>, modifier: Modifier = Modifier) {
    IconButton(
        key = if (showSecrets.value) GenericImageKeys.Eye else GenericImageKeys.EyeClosed,
        modifier = modifier,
        onClick = { showSecrets.value = !showSecrets.value },
    )
}
