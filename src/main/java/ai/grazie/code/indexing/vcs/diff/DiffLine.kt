/*
 * Value type pairing the starting line of a diff range with its line count.
 */
package ai.grazie.code.indexing.vcs.diff

data class DiffLine(
    val lineStart: Int,
    val lineCount: Int,
)
