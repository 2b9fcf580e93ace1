/*
 * Holds one composable lambda for the view header that renders a NavigateBackLink and nothing
 * else.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.components.layout.NavigateBackLink

public object `ComposableSingletons$ViewHeaderKt` {
    internal val `lambda$1325490063`: @Composable() () -> Unit = {
        NavigateBackLink()
    }
}
