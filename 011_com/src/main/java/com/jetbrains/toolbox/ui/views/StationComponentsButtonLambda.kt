/*
 * Keeps the kitchen sink view model so that a row can show a "Show test popup" button whose click
 * calls showBasicPopup.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel

import org.jetbrains.crystal.Button

class StationComponentsButtonLambda(private val viewmodel: KitchenSinkViewModel) {
    @Composable
    operator fun RowScope.invoke(): Unit = Button("Show test popup", onClick = { viewmodel.showBasicPopup() })
}
