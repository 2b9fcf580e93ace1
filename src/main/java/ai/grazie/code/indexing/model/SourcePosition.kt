/*
 * Serializable value type that locates a span of a file by relative path and unsigned start and
 * end offsets; equality and hashing use all three fields.
 */
package ai.grazie.code.indexing.model

import kotlinx.serialization.Serializable

/**
 * A relative path with a start and end offset.
 */
@Serializable
public class SourcePosition(
    public val relativePath: String,
    public val startOffset: UInt,
    public val endOffset: UInt,
) {
    init {
        // Construction fails with IllegalArgumentException when endOffset is below startOffset;
        // equal offsets, such as 5 and 5, are accepted as an empty span.
        require(endOffset >= startOffset) { "endOffset ($endOffset) must be >= startOffset ($startOffset)" }
    }

    /**
     * Renders as path:start:end, for example src/A.kt:10:20.
     */
    override fun toString(): String = "$relativePath:$startOffset:$endOffset"

    override fun hashCode(): Int {
        var result = relativePath.hashCode()
        result = 31 * result + startOffset.hashCode()
        result = 31 * result + endOffset.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SourcePosition) return false

        if (relativePath != other.relativePath) return false
        if (startOffset != other.startOffset) return false
        if (endOffset != other.endOffset) return false

        return true
    }
}
