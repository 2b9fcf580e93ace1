/*
 * Each window-id token becomes one change transaction, so the set of RestoreWindowEntity records
 * follows the restorable windows while they are shown.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.desktop.window.WindowId
import fleet.kernel.change
import fleet.kernel.rete.Token
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

// Keeps a RestoreWindowEntity for a shown restorable window and deletes it once the window is closed.
internal object RestorableWindowCollector : FlowCollector<Token<WindowId>> {
    override suspend fun emit(token: Token<WindowId>) {
        // An added token means the window id now matches the upstream query, and a removed one
        // means it no longer does; each emit handles exactly one token.
        if (token.added) {
            Logger.debug { "Restorable window is shown. Creating RestoreWindowEntity for it" }
            change {
                RestoreWindowEntity.createIfAbsent(token.value)
            }
        } else {
            Logger.debug { "Restorable window is closed. Deleting corresponding RestoreWindowEntity" }
            change {
                RestoreWindowEntity.deleteIfExist(token.value)
            }
        }
    }
}
