/*
 * Passes group 1 and the full matched text to FileUtils.getEnv.
 */
package com.jetbrains.toolbox

object MatchGroupMapper: (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        return FileUtils.getEnv(match.groupValues[1], match.value)
    }
}
