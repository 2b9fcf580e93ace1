package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.Loader

/**
 * The screen shown while a modal action runs: a loader with the action's message, centered.
 */
@Composable
fun ModalAction(activeAction: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Loader { Text(activeAction) }
    }
}
