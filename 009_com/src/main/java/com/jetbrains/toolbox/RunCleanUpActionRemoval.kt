/*
 * Reports a local feed item as removed to the application handler.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandler

internal suspend fun ApplicationHandler.removeCleanedApplication(item: LocalFeedItem) = onApplicationRemoved(item)
