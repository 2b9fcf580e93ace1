/*
 * Wraps the linked sample sentence from KitchenSinkLambda76 in an error message shown within a
 * row.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.ErrorMessage

@Composable
fun RowScope.KitchenSinkLambda77() {
    ErrorMessage { KitchenSinkLambda76() }
}
