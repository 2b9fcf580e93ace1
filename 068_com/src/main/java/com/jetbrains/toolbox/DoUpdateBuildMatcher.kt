/*
 * Predicate that matches a build string exactly against the install item's remote build.
 */
package com.jetbrains.toolbox

internal class DoUpdateBuildMatcher(private val installItem: InstallItem) : Function1<String, Boolean> {
    override fun invoke(it: String): Boolean = it == installItem.remoteItem.build
}
