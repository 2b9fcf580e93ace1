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

/**
 * What [breakableStringProvider]'s content sees: the strings it was given, in their order, each made breakable.
 */
interface BreakableStringProviderScope {
    val breakableStrings: List<String>
}

/**
 * A string is made breakable by a zero-width space after each '.', '-', '_', '/', '@' or ':', so a long name (a host,
 * a path) wraps at those places instead of being cut.
 */
private class BreakableStringProviderScopeImpl(vararg strings: String) : BreakableStringProviderScope {
    override val breakableStrings: List<String> = strings.map { s ->
        buildString { s.forEach { c -> append(c); if (c in ".-_/@:") append('\u200B') } }
    }
}
