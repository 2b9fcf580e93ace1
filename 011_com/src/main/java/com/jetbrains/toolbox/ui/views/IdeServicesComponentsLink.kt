/*
 * Keeps the kitchen sink view model so that a row can show a "Sign out" link whose click calls
 * ideServicesSignOut on that model.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel

import org.jetbrains.crystal.Link

class IdeServicesComponentsLink(private val viewmodel: KitchenSinkViewModel) {
    @Composable
    operator fun RowScope.invoke(): Unit = Link("Sign out", onClick = { viewmodel.ideServicesSignOut() })
}
