/*
 * Identifies a commit author by name and email; being a data class, it is compared by value.
 */
package ai.grazie.code.vcs.model

data class GitUser(
    val name: String,
    val email: String
)
