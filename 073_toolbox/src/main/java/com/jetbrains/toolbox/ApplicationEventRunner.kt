/*
 * Passes the build fixed at construction to a ProductInfo's onItemUpdated on each call.
 */
package com.jetbrains.toolbox

class ApplicationEventRunner(private val item: BuildInfo) {
    suspend fun ProductInfo.invoke() {
        onItemUpdated(item)
    }

}
