/*
 * Shows a labelled row with a WizardPager that gets the current page index and a fixed page count,
 * plus two links that move that index back or forward by one. The index lives in remembered
 * Compose state, so each click changes it and the row redraws with the new value.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.components.WizardPager

import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit

object KitchenSinkGradualPager {
    @Composable
    fun RowScope.Component(){
        val pages = 10
        // Zero-based and kept within 0..9 by the link clamps. For example, at 9 the ">" link
        // computes min(9, 10), so the index stays at 9.
        var selected by remember {
            mutableStateOf(0)
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {


            Label("Gradual:")
            Spacer(modifier = Modifier.width(1.unit))
            // Gets the index fresh on every recomposition after a link changes it.
            WizardPager(selected, pages)
            Spacer(modifier = Modifier.width(2.unit))
            // Step back, never below the first page
            Link("<", onClick = {
                selected = 0.coerceAtLeast(selected - 1)
            })
            Spacer(modifier = Modifier.width(1.unit))
            // Step forward, never past the last page
            Link(">", onClick = {
                selected = (pages - 1).coerceAtMost(selected + 1)
            })

        }
    }
}
