package com.jetbrains.toolbox

/**
 * Passes both items to [StateHandler.handleItemUpdate].
 */
suspend fun StateHandler.ApplicationPairCoroutine(first: AppItem, second: AppItem) {
  handleItemUpdate(first, second)
}
