/*
 * Two-valued outcome of commit filtering: Accepted or Rejected.
 */
package ai.grazie.code.indexing.index.indexingClient

sealed interface FilterResult {
    object Accepted : FilterResult
    object Rejected : FilterResult
}
