/*
 * Suspending ApplicationScope extension that takes the item from a LocalEntry through getItem and
 * retries it through onItemRetried.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.LocalEntry

public suspend fun ApplicationScope.ApplicationStateCoroutine(stateHolder : LocalEntry) {
	onItemRetried(stateHolder.getItem());
}
