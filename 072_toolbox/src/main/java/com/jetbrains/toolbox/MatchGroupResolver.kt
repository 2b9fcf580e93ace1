/*
 * Returns FileUtils.getEnvOrDefault for capture group 1's text, passing the full matched text as
 * the default. The regex must have a group.
 */
package com.jetbrains.toolbox

internal object MatchGroupResolver : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String {
        val varName = match.groupValues[1]
        return FileUtils.getEnvOrDefault(varName, match.value)
    }
}
