package com.jetbrains.toolbox.interop.nativegui

import kotlinx.coroutines.CoroutineScope

// Suspending block that waits for the owner's API call to finish.
private class GuiStarter(private val owner: MenuItemListenerB) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    owner.api.execute()
  }
}
