/*
 * Suspend callback telling a handler an application changed, install result first, actual item
 * second.
 */
package com.jetbrains.toolbox

internal class DowngradeApplicationInnerLambda(private val installResult: LocalFeedItem, private val actualItem: LocalFeedItem) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(applicationHandler: ApplicationHandler) {
        applicationHandler.onApplicationChanged(installResult, actualItem)
    }
}
