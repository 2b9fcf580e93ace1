/*
 * Stacks the two demos one above the other, each wrapped in a Component, with a one-unit spacer
 * between them.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit

internal object ComposableSingletonsKitchenSink93 {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        Component {
            // The Component block's receiver is passed on as the RowScope that the demo's invoke
            // requires.
            ComposableSingletonsKitchenSink91.invoke(this)
        }
        Spacer(Modifier.height(1.unit))

        Component {
            ComposableSingletonsKitchenSink92.invoke(this)
        }
    }
}
