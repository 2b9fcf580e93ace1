/*
 * Turns a git remote URL into a host-and-path repository id by dropping a ".git" suffix and either
 * the scheme or the user-at prefix.
 */
package ai.grazie.code.indexing.types.vcs

object RepositoryIdUtils {

    @Suppress("MemberVisibilityCanBePrivate")
    fun getRepositoryIdByUrl(url: String): String {
        val cleanedUrl = url.removeSuffix(".git")

        val path = when {
            cleanedUrl.matches(Regex("git@.*:.*")) || cleanedUrl.startsWith("ssh") -> {
                val withoutProtocol = if (cleanedUrl.startsWith("ssh")) cleanedUrl.removePrefix("ssh") else cleanedUrl
                val index = withoutProtocol.indexOf('@')
                if (index >= 0) {
                    val afterAt = withoutProtocol.substring(index + 1)
                    val colonIndex = afterAt.indexOf(':')
                    if (colonIndex >= 0) {
                        "${afterAt.substring(0, colonIndex)}/${afterAt.substring(colonIndex + 1)}"
                    } else {
                        afterAt
                    }
                } else {
                    // Without an '@', the raw url is returned with any ".git" suffix still
                    // included.
                    url
                }
            }

            cleanedUrl.startsWith("http://") || cleanedUrl.startsWith("https://") -> {
                cleanedUrl.removePrefix("https://").removePrefix("http://")
            }

            else -> {
                url
            }
        }
        return path
    }
}
