/*
 * Holds one stored composable that draws the TeamCity image key as an icon, passing no color
 * argument.
 */
package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import org.jetbrains.crystal.Icon

/**
 * Being an object, its lambda is created once and the same instance is reused wherever it is read.
 */
object `ComposableSingletons$PatronusBuildCheckKt` {
    // TeamCity icon shown for a build check
    internal val `lambda$-1303034162`: @Composable () -> Unit = {
        Icon(JetBrainsImageKeys.teamCity)
    }
}
