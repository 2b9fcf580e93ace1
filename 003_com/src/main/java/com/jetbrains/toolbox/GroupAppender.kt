/*
 * Remapping function for Map.compute that appends the held result to a key's list, or starts a
 * one-element list for a new key.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction

internal class GroupAppender(private val app: AnalysisResult) : BiFunction<String, List<AnalysisResult>?, List<AnalysisResult>> {
    override fun apply(key: String, list: List<AnalysisResult>?): List<AnalysisResult> {
        if (list != null) {
            return list + app
        }
        return listOf(app)
    }
}
