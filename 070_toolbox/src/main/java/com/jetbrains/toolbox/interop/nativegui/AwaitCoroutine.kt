package com.jetbrains.toolbox.interop.nativegui

import kotlinx.coroutines.CoroutineScope

// Runs the service's activation for the owning menu item listener.
internal class AwaitCoroutine(private val owner: MenuItemListenerA) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.service.activate()
    }
}
