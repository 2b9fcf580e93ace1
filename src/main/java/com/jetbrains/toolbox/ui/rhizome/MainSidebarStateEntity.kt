/*
 * Keeps the main sidebar's display mode and optional width in one durable, shared database entity.
 * Each setter and toggle first calls ensureState, which returns the existing entity or creates it.
 * This means callers can write through a ChangeScope before anything has been stored. The two
 * toggles cycle the mode along different paths: one between Full and Compact, the other between
 * Hidden and Compact.
 */
package com.jetbrains.toolbox.ui.rhizome

import androidx.compose.ui.unit.Dp

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import com.jetbrains.toolbox.ui.rhizome.serialization.DpSerializer

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.shared

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.serializer

class MainSidebarStateEntity(override val eid: Int) : Entity {
    val mode: SidebarMode by ModeAttr

    /**
     * Null until setWidth has stored a value.
     */
    val width: Dp? by WidthAttr

    companion object : DurableEntityType<MainSidebarStateEntity>(
        MainSidebarStateEntity::class,
        ::MainSidebarStateEntity
    ) {
        @OptIn(InternalSerializationApi::class)
        private val ModeAttr = requiredValue("mode", SidebarMode::class.serializer()) {
            SidebarMode.default
        }

        private val WidthAttr = optionalValue("width", DpSerializer)

        /**
         * Reuses the single existing entity; otherwise it creates one in a shared block and tags
         * it with the toolbox storage key so it is persisted.
         */
        fun ensureState(scope: ChangeScope): MainSidebarStateEntity =
            singleOrNull() ?: with(scope) {
                shared {
                    new {
                        it[Durable.storageKeyAttr] = toolboxStorageKey
                    }
                }
            }

        fun setState(scope: ChangeScope, state: SidebarMode) = with(scope) {
            // Going through ensureState lets this work on an empty database by creating the entity
            // first.
            MainSidebarStateEntity.ensureState(scope)[ModeAttr] = state
        }

        fun setWidth(scope: ChangeScope, width: Dp) = with(scope) {
            MainSidebarStateEntity.ensureState(scope)[WidthAttr] = width
        }

        fun toggleState(scope: ChangeScope) = with(scope) {
            setState(
                scope,
                when (MainSidebarStateEntity.ensureState(scope).getRequired(ModeAttr)) {
                    SidebarMode.Full -> SidebarMode.Compact
                    SidebarMode.Hidden,
                    SidebarMode.Compact -> SidebarMode.Full
                }
            )
        }

        fun toggleCompactState(scope: ChangeScope) = with(scope) {
            setState(
                scope,
                when (MainSidebarStateEntity.ensureState(scope).getRequired(ModeAttr)) {
                    SidebarMode.Hidden -> SidebarMode.Compact
                    SidebarMode.Compact,
                    SidebarMode.Full -> SidebarMode.Hidden
                }
            )
        }
    }
}
