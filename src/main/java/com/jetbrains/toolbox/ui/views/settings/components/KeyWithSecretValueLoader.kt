package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.geometry.unit

// Loader shown while the secret value fades in, nudged up by one unit.
@Composable
internal fun AnimatedVisibilityScope.KeyWithSecretValueLoader() {
    // Callable only inside an AnimatedVisibility content block because of the receiver, though the
    // body never uses that scope.
    Loader(
        modifier =
            Modifier
                .offset(y = (-1).unit),
    )
}
