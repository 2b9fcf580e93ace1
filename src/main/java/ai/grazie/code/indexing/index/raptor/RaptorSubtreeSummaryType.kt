/*
 * Lists the ways a subtree can be summarized; None has priority 2, while Full and AsTree keep the
 * default 0.
 */
package ai.grazie.code.indexing.index.raptor

sealed class RaptorSubtreeSummaryType(val priority: Int = 0) {
    object Full : RaptorSubtreeSummaryType() {
        override fun toString(): String = "Full"
    }

    /**
     * AsTree is a class, so each AsTree() is a separate instance compared by identity.
     */
    class AsTree() : RaptorSubtreeSummaryType() {
        override fun toString(): String = "AsTree"
    }

    object None : RaptorSubtreeSummaryType(priority = 2) {
        override fun toString(): String = "None"
    }
}
