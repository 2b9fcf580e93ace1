/*
 * Keeps a window's Compose saveable state in a transient database entity keyed by window id.
 * WithRhizomeSaveableStateRegistry seeds a registry from loadState and provides it to content. On
 * disposal it writes performSave output back through getOrCreate and setSaveableMap. Reads need no
 * change scope, but writes do.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.material.SwipeableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.rhizome.ui.changeDatabase

internal class WindowTransientStateEntity(override val eid: EID) : Entity {
    companion object : EntityType<WindowTransientStateEntity>(
        WindowTransientStateEntity::class,
        ::WindowTransientStateEntity
    ) {
        /**
         * The unique index lets getOrNull find the entity from a window id alone.
         */
        private val idAttr = requiredTransient<WindowId>("id", Indexing.UNIQUE)

        private val saveableMapAttr = requiredTransient<Map<String, List<Any>>>("saveableMap")

        context(_: ChangeScope)
        fun getOrCreate(id: WindowId): WindowTransientStateEntity {
            // Reusing an existing entity means repeated saves for one window overwrite a single
            // map.
            return getOrNull(id) ?: new {
                it[idAttr] = id
                it[saveableMapAttr] = emptyMap()
            }
        }

        fun getOrNull(id: WindowId): WindowTransientStateEntity? {
            return idAttr.entity(id)
        }

        /**
         * With no entity yet, as on a window's first composition, nothing is restored.
         */
        fun loadState(id: WindowId): Map<String, List<Any>> {
            return getOrNull(id)?.saveableMap ?: emptyMap()
        }
    }

    val id: WindowId by idAttr

    val saveableMap: Map<String, List<Any>> by saveableMapAttr

    context(_: ChangeScope)
    fun setSaveableMap(map: Map<String, List<Any>>) {
        this[saveableMapAttr] = map
    }
}

@Composable
fun WithRhizomeSaveableStateRegistry(
    id: WindowId,
    vararg extraLocals: ProvidedValue<*>,
    content: @Composable () -> Unit
) {
    // remember keeps one registry per composition, so stored values are read only once.
    val state = remember {
        SaveableStateRegistry(
            restoredValues = WindowTransientStateEntity.loadState(id),
            // SwipeableState values are never stored in the registry
            canBeSaved = { it !is SwipeableState<*> }
        )
    }
    // changeDatabase supplies the change scope that getOrCreate and setSaveableMap require, and
    // returns a function that is run later.
    val saveState = changeDatabase {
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

    // The save runs when the content leaves composition, so the next composition with this id
    // restores the last collected values.
    DisposableEffect(state) {
        onDispose {
            saveState()
        }
    }
}
