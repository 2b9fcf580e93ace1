/*
 * Accepts only application types that FeedKeys.matches does not match.
 */
package com.jetbrains.toolbox

internal class ApplicationTypeFilter2 : ItemFilter() {
    override fun acceptsType(applicationType: String): Boolean =
        !FeedKeys.matches(applicationType)
}
