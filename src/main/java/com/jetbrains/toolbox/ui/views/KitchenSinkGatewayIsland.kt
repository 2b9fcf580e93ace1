/*
 * Shows KitchenSinkLambda72's placeholder text inside a gateway Island, whose content scope
 * supplies the BoxScope it needs.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.gateway.Island

@Composable
fun RowScope.KitchenSinkGatewayIsland() {
    Island { KitchenSinkLambda72() }
}
