/*
 * Passes both stored builds, first then second, to a ProductInfo's onItemChanged.
 */
package com.jetbrains.toolbox

class ApplicationPairNotifier(private val first: BuildInfo, private val second: BuildInfo) {
    suspend fun ProductInfo.invoke() {
        onItemChanged(first, second)
    }

}
