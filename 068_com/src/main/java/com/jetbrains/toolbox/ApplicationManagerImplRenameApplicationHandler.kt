/*
 * Builds a suspend callback asking a handler to refresh the entry's local item.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

internal fun refreshLocalApplication(local: ApplicationManagerModelLocalEntry): suspend (ApplicationHandler) -> Unit = { handler ->
    handler.onApplicationRefresh(local.localItem)
}
