/*
 * Holds two composable lambdas with identical bodies, each rendering only a NavigateBackLink.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.components.layout.NavigateBackLink

public object `ComposableSingletons$ViewKt` {
    internal val `lambda$_1446480492`: @Composable() () -> Unit = {
        NavigateBackLink()
    }

    internal val `lambda$_161604090`: @Composable() () -> Unit = {
        NavigateBackLink()
    }
}
