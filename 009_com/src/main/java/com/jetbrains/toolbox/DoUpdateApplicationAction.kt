/*
 * Defers onApplicationChanged until the returned action runs on a handler, passing item, the
 * entry's localItem rather than the whole entry, and progress.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandler
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

fun doUpdateApplicationAction(item: LocalFeedItem, local: ApplicationManagerModelLocalEntry, progress: ActionProgress): suspend ApplicationHandler.() -> Unit = {
    onApplicationChanged(item, local.localItem, progress)
}
