/*
 * Accepts a build string only when it equals installItem's remote build exactly.
 */
package com.jetbrains.toolbox

class BuildMatchFilter(
    private val installItem: InstallItem
) : (String) -> Boolean {

    override fun invoke(build: String): Boolean {
        return build == installItem.remoteItem.build
    }
}
