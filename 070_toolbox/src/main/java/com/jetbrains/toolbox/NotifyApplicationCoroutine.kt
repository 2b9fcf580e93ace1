package com.jetbrains.toolbox

/**
 * Lets every notified handler prepare the given item.
 */
suspend fun ItemInstaller2.NotifyApplicationCoroutine(item: AppItem) {
    notifyApplication {
        prepareItem(item)
    }
}
