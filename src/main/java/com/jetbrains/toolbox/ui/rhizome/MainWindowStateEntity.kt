/*
 * Keeps the main window's placement, position and size as one WindowState in a single durable,
 * shared database entity. ensureState returns the existing entity or creates it tagged with the
 * toolbox storage key, and setState writes through it. The companion also acts as the DefaultValue
 * provider for the stored state.
 */
package com.jetbrains.toolbox.ui.rhizome

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DefaultValue
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import com.jetbrains.toolbox.ui.rhizome.models.WindowState
import com.jetbrains.toolbox.ui.rhizome.serialization.WindowStateSerializer
import com.jetbrains.toolbox.ui.APP_FULL_WINDOW_HEIGHT
import com.jetbrains.toolbox.ui.APP_FULL_WINDOW_WIDTH
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.shared

class MainWindowStateEntity(override val eid: Int) : Entity {
    val state: WindowState by StateAttr

    companion object : DurableEntityType<MainWindowStateEntity>(
        MainWindowStateEntity::class,
        ::MainWindowStateEntity
    ), DefaultValue<WindowState> {
        /**
         * When no state is set, provide() fills the attribute with a floating window at the
         * platform's default position and the full app size.
         */
        private val StateAttr = requiredValue("state", WindowStateSerializer) { provide() }

        /**
         * Either returns the one existing entity or creates it inside a shared block, so setState
         * never needs an earlier setup call.
         */
        fun ensureState(scope: ChangeScope): MainWindowStateEntity =
            singleOrNull() ?: with(scope) {
                shared {
                    new { it[Durable.storageKeyAttr] = toolboxStorageKey }
                }
            }

        fun setState(scope: ChangeScope, state: WindowState) = with(scope) {
            // The whole WindowState is replaced in one write, since placement, position and size
            // are not stored as separate attributes.
            MainWindowStateEntity.ensureState(scope)[StateAttr] = state
        }

        // Default window state used when none has been stored yet.
        override fun provide(): WindowState =
            WindowState(
                placement = WindowPlacement.Floating,
                position = WindowPosition.PlatformDefault,
                size = DpSize(APP_FULL_WINDOW_WIDTH, APP_FULL_WINDOW_HEIGHT)
            )
    }
}
