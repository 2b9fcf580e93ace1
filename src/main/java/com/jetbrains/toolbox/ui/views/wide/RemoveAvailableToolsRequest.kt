/*
 * Deletes, within a single kernel change, the available-tools request found for the given page
 * reason; if none is found, nothing is deleted.
 */
package com.jetbrains.toolbox.ui.views.wide

import com.jetbrains.toolbox.platform.tools.entities.available.requests.RequestAvailableToolsEntity
import fleet.kernel.change

suspend fun removeAvailableToolsRequest(pageReason: String) {
    change {
        RequestAvailableToolsEntity.findByReason(pageReason)?.let {
            delete(it)
        }
    }
}
