/*
 * Shows hint text inside a row, where it takes the row's remaining width and lines up with its
 * siblings on the text baseline.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.components.BreakableStringProviderScope

private class EnvironmentHintText(
    private val rowScope: RowScope
) : @Composable BreakableStringProviderScope.(text: String) -> Unit {
    @Composable
    override operator fun invoke(scope: BreakableStringProviderScope, text: String) {
        // weight and alignByBaseline are RowScope members, so the stored rowScope is brought into
        // scope with with. The Hint test tag lets UI tests find this text.
        Text(text, with(rowScope) { Modifier.weight(1f).alignByBaseline().testTag("Hint") })
    }
}
