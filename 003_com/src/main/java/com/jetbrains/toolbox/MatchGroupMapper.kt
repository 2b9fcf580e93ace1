/*
 * Hands a regex match's first capture group, which must exist, and full matched text to
 * FileUtils.resolveEnvironment.
 */
package com.jetbrains.toolbox

import kotlin.text.MatchResult

private object MatchGroupMapper: (MatchResult) -> String {
    override fun invoke(r: MatchResult): String =
        FileUtils.resolveEnvironment(
            r.groupValues[1], r.value
        )
}
