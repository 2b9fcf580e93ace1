package com.jetbrains.toolbox

/**
* Notifies the handlers with a task built for the given item.
*/
suspend fun ItemInstaller2.ApplicationItemCoroutine(item: AppItem) {
    notifyApplication(ApplicationStartupTask(item))
}
