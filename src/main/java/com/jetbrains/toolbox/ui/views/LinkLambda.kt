package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import org.jetbrains.crystal.Link

/**
 * Kitchen sink sample: link to an external page.
 */
internal val linkExternal: @Composable RowScope.() -> Unit = {
    Link("Link external", url = "https://company.example/", external = true)
}
