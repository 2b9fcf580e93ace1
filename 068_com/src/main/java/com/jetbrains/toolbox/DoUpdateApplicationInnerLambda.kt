/*
 * Predicate matching a build string against the install item's remote build.
 */
package com.jetbrains.toolbox

internal class DoUpdateApplicationInnerLambda(private val installItem: InstallItem) : (String) -> Boolean {
    override fun invoke(it: String): Boolean {
        return it == installItem.remoteItem.build
    }
}
