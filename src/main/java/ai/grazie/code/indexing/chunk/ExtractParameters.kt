/*
 * Immutable extraction settings whose defaults let callers override only chosen fields.
 */
package ai.grazie.code.indexing.chunk

data class ExtractParameters(
    val maxBlockSize: Int = -1,
    val sizeSoftMargin: Double = 1.0,
    val addCodeBlockContext: Boolean = false
)
