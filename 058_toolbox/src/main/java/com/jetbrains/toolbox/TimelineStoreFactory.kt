/*
 * Opens TimelineStore instances from files, replacing an unreadable tree with an empty one.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

class TimelineStoreFactory {

    /**
     * An unreadable tree is replaced on disk; a failing write here propagates to openStore.
     */
    private fun loadStore(file: File): fR {
        return try {
            ConfigFileStore.readTree(file)
        } catch (ex: Throwable) {
            val tree = JsonHelper.buildObject()
            ConfigFileStore.writeTree(file, tree)
            tree
        }
    }

    fun openStore(file: File): TimelineStore {
        return TimelineStore(file, loadStore(file))
    }
}
