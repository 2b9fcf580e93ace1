/*
 * Resolves each regex match's first group, keeping the whole match as default.
 */
package com.jetbrains.toolbox

internal object EnvNameEscaper : Function1<MatchResult, String> {
    override fun invoke(res: MatchResult): String {
        return FileCopier.lookupEnvOrDefault(res.groupValues[1], res.value)
    }
}
