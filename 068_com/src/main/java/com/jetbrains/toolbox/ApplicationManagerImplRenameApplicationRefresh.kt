package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

/**
 * Asks a handler to refresh the local item of the given entry.
 */
class ApplicationManagerImplRenameApplicationRefresh(private val local: ApplicationManagerModelLocalEntry) {

    suspend operator fun invoke(handler:ApplicationHandler) {
        val localItem = local.localItem
        handler.onApplicationRefresh(localItem)
    }

}
