package ai.grazie.code.indexing.index.utils

/**
 * Utilities for processing git diff content.
 */
public object DiffProcessingUtils {
    /**
     * Default maximum characters to allow in diff before truncating.
     */
    private const val DEFAULT_MAX_CHARS: Int = 50000

    /**
     * Truncates diff content to fit within character limits.
     * 
     * @param diffContent The diff content to potentially truncate
     * @param maxChars Maximum number of characters allowed (default: 50,000 characters)
     * @return The truncated diff if necessary, or the original content if within limits
     */
    public fun truncateDiff(diffContent: String, maxChars: Int = DEFAULT_MAX_CHARS): String {
        // Uses <= to agree with needsProcessing, so content of exactly maxChars is kept whole.
        if (diffContent.length <= maxChars) {
            return diffContent
        }

        // The limit counts UTF-16 chars, not bytes or lines, so the cut may land mid-line. A
        // negative maxChars makes take throw IllegalArgumentException.
        return diffContent.take(maxChars)
    }

    /**
     * Checks if diff content needs to be processed (summarized or truncated).
     * 
     * @param diffContent The diff content to check
     * @param maxChars Maximum number of characters allowed (default: 50,000 characters)
     * @return true if the content exceeds the limit and needs processing
     */
    public fun needsProcessing(diffContent: String, maxChars: Int = DEFAULT_MAX_CHARS): Boolean {
        return diffContent.length > maxChars
    }
}
