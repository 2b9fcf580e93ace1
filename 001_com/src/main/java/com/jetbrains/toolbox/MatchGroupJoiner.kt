/*
 * Maps a regex match to FileUtils2.lookupEnv with its first group and its whole text.
 */
package com.jetbrains.toolbox

import kotlin.text.MatchResult

internal object MatchGroupJoiner : (MatchResult) -> CharSequence {
    override fun invoke(p1: MatchResult) = FileUtils2.lookupEnv(p1.groupValues[1], p1.value)
}
