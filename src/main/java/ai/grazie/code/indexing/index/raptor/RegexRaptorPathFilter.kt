/*
 * Chooses a summary type for each path by regex. Any full match gives None, and every other path
 * gets Full. The default patterns catch paths ending in test, tests or resources, or with one of
 * those right before a slash.
 */
package ai.grazie.code.indexing.index.raptor

import java.nio.file.Path

class RegexRaptorPathFilter(
    private val regexes: List<Regex> = listOf(
        Regex("""^.*tests(/.*)?$"""),
        Regex("""^.*test(/.*)?$"""),
        Regex("""^.*resources(/.*)?$"""),
    )
) : RaptorPathFilter {
    // Paths matching any of the regexes are excluded from indexing
    override suspend fun shouldIndex(path: Path): RaptorSubtreeSummaryType {
        // The whole path string must match. So "src/test/kotlin" and "contest" match, but
        // "testing/x" does not.
        return if (regexes.any { it.matches(path.toString()) }) {
            RaptorSubtreeSummaryType.None
        } else {
            RaptorSubtreeSummaryType.Full
        }
    }
}
