/*
 * Stacks two Component calls in a column, passing lambda_108 and then lambda_109 as
 * segmentedControl. A one-unit-high Spacer between them keeps the two from touching.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit

internal object KitchenSinkLambda14 {
    val content: @Composable ColumnScope.() -> Unit = {
        Component(
            segmentedControl = `ComposableSingletons$KitchenSinkKt`.lambda_108
        )
        Spacer(modifier = Modifier.height(1.unit))
        Component(
            segmentedControl = `ComposableSingletons$KitchenSinkKt`.lambda_109
        )
    }
}
