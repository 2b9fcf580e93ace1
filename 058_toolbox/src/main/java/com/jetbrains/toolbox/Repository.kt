/*
 * Contract for a refreshable source of plugin and tool lists.
 */
package com.jetbrains.toolbox

interface Repository {
    fun refresh(force: Boolean = false): Boolean
    val refreshState: ChangeFlow<Unit>
    val plugins: List<PackageInfo>
    val tools: List<ProductConfig>
}
