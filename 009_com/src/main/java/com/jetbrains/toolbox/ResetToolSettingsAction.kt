/*
 * Returns a suspend action that calls the handler's reset on the item.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandler

fun resetToolSettingsAction(item: LocalFeedItem): suspend ApplicationHandler.() -> Unit = {
    reset(item)
}
