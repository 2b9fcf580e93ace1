/*
 * Suspend callback that tells a handler an application changed, passing the result first and the
 * local entry's item second.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

internal class DoUpdateApplicationLambda3(private val result: LocalFeedItem, private val local: ApplicationManagerModelLocalEntry) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(applicationHandler: ApplicationHandler) {
        applicationHandler.onApplicationChanged(result, local.localItem)
    }
}
