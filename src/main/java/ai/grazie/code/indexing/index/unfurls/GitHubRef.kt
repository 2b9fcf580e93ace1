/*
 * Identifies an issue by owner, repo and number; equality compares all three values.
 */
package ai.grazie.code.indexing.index.unfurls

internal data class GitHubRef(val owner: String, val repo: String, val number: Int)
