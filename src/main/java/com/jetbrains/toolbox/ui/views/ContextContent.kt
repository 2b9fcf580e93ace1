package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit

/**
 * Defines how the main content would look like.
 * It contains the icon, followed by the optional name and path, separated by space units.
 */
internal class ContextContent(
    val icon: @Composable () -> Unit,
    val name: String?,
    val path: String?
) {
    @Composable
    operator fun invoke() {
        icon.invoke()
        // Each spacer is emitted only together with its text, so a null name or path leaves no
        // stray gap after the icon.
        if (name != null) {
            Spacer(Modifier.size(1.unit))
            Text(text = name)
        }
        if (path != null) {
            Spacer(Modifier.size(1.unit))
            Text(text = path)
        }
    }
}
