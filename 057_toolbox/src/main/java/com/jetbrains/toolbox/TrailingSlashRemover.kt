/*
 * Regex replacement callback forwarding group one and the whole match to
 * FileUtils.getEnvironmentValue.
 */
package com.jetbrains.toolbox

internal object TrailingSlashRemover : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        return FileUtils.getEnvironmentValue(match.groupValues[1], match.value)
    }
}
