/*
 * Suspending ApplicationScope extension that hands both items, first then second, to
 * onItemChanged.
 */
package com.jetbrains.toolbox

public suspend fun ApplicationScope.ApplicationInfoPairCoroutine(first : AppItem, second : AppItem) {
	onItemChanged(first, second);
}
