/*
 * Hands a match's group 1 and its whole matched text to lookupEnv, so patterns need at least one
 * group.
 */
package com.jetbrains.toolbox

object MatchGroupResolver : (MatchResult) -> String {

    override fun invoke(match: MatchResult): String {
        return lookupEnv(match.groupValues[1], match.value)
    }
}
