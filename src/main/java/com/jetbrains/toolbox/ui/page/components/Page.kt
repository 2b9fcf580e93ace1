package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Defaults to a no-op, so reporting outside a Page is silently ignored.
 */
private val LocalPageHeaderVisibilityReporter = staticCompositionLocalOf<(Boolean) -> Unit> {
    {}
}

/**
 * Root page layout. Makes [onHeaderHidden] available to the page content,
 * which reports header visibility through [ReportPageHeaderHidden].
 */
@Composable
fun Page(
    modifier: Modifier = Modifier,
    onHeaderHidden: (Boolean) -> Unit = {},
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalPageHeaderVisibilityReporter provides onHeaderHidden,
    ) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

/**
 * Passes [hidden] to the enclosing [Page]'s header visibility callback
 * whenever it changes.
 */
@Composable
fun ReportPageHeaderHidden(hidden: Boolean) {
    val reporter = LocalPageHeaderVisibilityReporter.current
    // Keyed on both values, so the callback fires on first composition and again whenever the flag
    // or the provided callback changes, not on every recomposition.
    LaunchedEffect(reporter, hidden) {
        reporter(hidden)
    }
}
