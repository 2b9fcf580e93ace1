/*
 * Emits a context's icon, then its name and path when they are not null, and leaves their
 * arrangement to the calling layout.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit

@Composable
internal fun ContextContent(icon: @Composable () -> Unit, name: String?, path: String?) {
    icon()
    name?.let {
        // The spacer sits inside the let, so a null name adds no gap.
        Spacer(Modifier.size(1.unit))
        Text(name)
    }
    path?.let {
        Spacer(Modifier.size(1.unit))
        Text(path)
    }
}
