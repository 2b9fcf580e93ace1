/*
 * Suspending ApplicationScope extension that forwards appInfo to onItemRemoved.
 * ApplicationManagerCoroutine reaches it through notifyApplication.
 */
package com.jetbrains.toolbox

public suspend fun ApplicationScope.ApplicationNotifyCoroutine(appInfo : AppItem) {
	onItemRemoved(appInfo);
}
