/*
 * Shows a LinkButton labelled "Link button external" with external set to true, placed in the row
 * scope it is given.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.LinkButton

@Suppress("ktlint", "detekt")
object ComposableSingletonsKitchenSinkKt9 {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        LinkButton(
            "Link button external",
            {
            },
            external = true,
        )
    }
}
