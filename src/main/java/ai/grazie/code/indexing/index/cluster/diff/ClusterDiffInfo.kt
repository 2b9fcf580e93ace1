/*
 * Two mutable flags saying whether a cluster's own content or its children were affected by a
 * diff; FileClusterDiffBuilder treats a node with either flag set as modified.
 */
package ai.grazie.code.indexing.index.cluster.diff

class ClusterDiffInfo(
    var isContentDiffAffected: Boolean = false,
    var isChildrenDiffAffected: Boolean = false,
) {
    override fun toString(): String {
        return "ClusterDiffInfo(isContentDiffAffected=$isContentDiffAffected, isChildrenDiffAffected=$isChildrenDiffAffected)"
    }

    override fun hashCode(): Int {
        var result = isContentDiffAffected.hashCode()
        result = 31 * result + isChildrenDiffAffected.hashCode()
        return result
    }

    /**
     * Value equality over both flags, matching hashCode; because the flags are vars, an instance's
     * hash changes when either is set.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ClusterDiffInfo) return false

        if (isContentDiffAffected != other.isContentDiffAffected) return false
        if (isChildrenDiffAffected != other.isChildrenDiffAffected) return false

        return true
    }
}
