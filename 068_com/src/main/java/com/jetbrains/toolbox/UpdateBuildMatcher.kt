/*
 * Tests whether a given build string equals the item's remote build.
 */
package com.jetbrains.toolbox

internal class UpdateBuildMatcher(item: InstallItem) : (String) -> Boolean {
    private val installItem = item
    override fun invoke(build: String): Boolean {
        return build == installItem.remoteItem.build
    }
}
