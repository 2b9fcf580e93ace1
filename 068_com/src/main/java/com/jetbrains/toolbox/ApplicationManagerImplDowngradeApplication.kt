package com.jetbrains.toolbox

/**
 * Notifies a handler that an application item was changed by a downgrade.
 */
class ApplicationManagerImplDowngradeApplication(private val installResult: LocalFeedItem, private val actualItem: LocalFeedItem) {

    suspend operator fun invoke(handler:ApplicationHandler) {
        handler.onApplicationChanged(installResult, actualItem)
    }

}
