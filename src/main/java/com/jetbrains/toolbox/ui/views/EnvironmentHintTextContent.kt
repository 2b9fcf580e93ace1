/*
 * Returns a text renderer tied to the caller's row, so row-only modifiers such as weight and
 * alignByBaseline can be used inside a BreakableStringProviderScope lambda.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.components.BreakableStringProviderScope

/**
 * The message of the environment hint, filling the remaining width of the enclosing row.
 */
internal fun ComposableTeaserTextContent(row: RowScope): @Composable BreakableStringProviderScope.(String) -> Unit {
    return { text ->
        with(row) {
            // weight(1f) gives the text all width left by its siblings; the test tag lets UI tests
            // find it.
            Text(
                text = text,
                modifier = Modifier
                    .weight(1f)
                    .alignByBaseline()
                    .testTag("Hint"),
            )
        }
    }
}
