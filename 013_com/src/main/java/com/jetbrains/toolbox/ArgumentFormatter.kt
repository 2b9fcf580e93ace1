/*
 * Maps a regex match to the result of Arguments.resolve, given its first captured group and the
 * full matched text.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

object ArgumentFormatter : Lambda<String>(1), Function1<MatchResult, String> {
    override operator fun invoke(p1: MatchResult): String = Arguments.resolve(p1.groupValues[1], p1.value)
}
