package org.jetbrains.crystal.layout

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Content that scrolls vertically when it is taller than the space given, with the kit's
 * scrollbar shown while the pointer is over it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun VerticalScrollableLayout(
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    content: @Composable () -> Unit,
) {
    VerticalScrollable(rememberScrollbarAdapter(scrollState), modifier) {
        Column(Modifier.verticalScroll(scrollState)) {
            content()
        }
    }
}
