package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun breakableStringProvider(vararg strings: String, content: @Composable BreakableStringProviderScope.(String) -> Unit) {
    // The scope is rebuilt only when the remember key changes; content receives the first
    // breakable string.
    val scope = remember(strings) { BreakableStringProviderScopeImpl(*strings) }
    val (firstString) = scope.breakableStrings
    content(scope, firstString)
}
