/*
 * Renders a row link that calls the view model's ideServicesSignOut directly on click, without
 * launching a coroutine.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.Link

@Composable
fun RowScope.SignOutLink(viewmodel: KitchenSinkViewModel) {
    Link(
        "Sign out",
        onClick = {
            viewmodel.ideServicesSignOut()
        },
    )
}
