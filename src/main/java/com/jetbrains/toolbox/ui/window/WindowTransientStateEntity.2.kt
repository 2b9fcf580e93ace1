package com.jetbrains.toolbox.ui.window

import androidx.compose.material.SwipeableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.rhizome.ui.changeDatabase

@Composable
fun WithRhizomeSaveableStateRegistry(
    id: WindowId,
    vararg extraLocals: ProvidedValue<*>,
    content: @Composable () -> Unit
) {
    // Remembered, so stored values for this window are loaded only on first composition.
    val state = remember {
        SaveableStateRegistry(
            restoredValues = WindowTransientStateEntity.loadState(id),
            // SwipeableState values are never stored in the registry
            canBeSaved = { it !is SwipeableState<*> }
        )
    }
    val saveState = changeDatabase {
        // getOrCreate lets a window with no stored entity still save.
        @Suppress("UNCHECKED_CAST")
        WindowTransientStateEntity.getOrCreate(id).setSaveableMap(
            state.performSave() as Map<String, List<Any>>
        )
    }


    CompositionLocalProvider(
        LocalSaveableStateRegistry provides state,
        *extraLocals,
        content = content
    )

    // The registry is the key and never changes, so state is saved once, when this content leaves
    // composition.
    DisposableEffect(state) {
        onDispose {
            saveState()
        }
    }
}
