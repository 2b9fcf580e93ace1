/*
 * Suspending UpdateManager extension that passes notifyApplication a lambda which runs
 * ApplicationNotifyCoroutine for appInfo.
 */
package com.jetbrains.toolbox

public suspend fun UpdateManager.ApplicationManagerCoroutine(appInfo : AppItem) {
	notifyApplication { ApplicationNotifyCoroutine(appInfo) };
}
