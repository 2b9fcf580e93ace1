package ai.grazie.code.indexing.index.utils

import ai.grazie.code.indexing.ce.model.EmbGitCommit

/**
 * Utility for building commit messages for embedding.
 */
public object CommitMessageBuilder {
    /**
     * Builds the basic commit message containing subject and body.
     *
     * @param commit The EmbGitCommit to build a message for
     * @return The basic formatted commit message
     */
    public fun buildBasicMessage(commit: EmbGitCommit): String {
        return buildString {
            append(commit.meta.subject)
            // A blank body adds nothing, so the message is then just the subject with no trailing
            // newline.
            if (commit.meta.body.isNotBlank()) {
                append('\n')
                append(commit.meta.body)
            }
        }
    }

    /**
     * Builds the complete commit message including diff content.
     *
     * @param commit The EmbGitCommit to build a message for
     * @param diffContent The formatted diff content to include
     * @return The complete formatted commit message
     */
    public fun buildMessageWithDiff(commit: EmbGitCommit, diffContent: String): String {
        return buildString {
            append(buildBasicMessage(commit))
            // Only an empty diff is skipped here; a whitespace-only diff still gets the DIFF
            // header.
            if (diffContent.isNotEmpty()) {
                append("\n\nDIFF:\n")
                append(diffContent)
            }
        }
    }

    /**
     * Processes diff content using summarization if needed.
     *
     * If the content needs processing (exceeds 50K characters) and a summarizer is provided,
     * the summarizer is used. Otherwise, the content is truncated to fit within the limit.
     *
     * @param diffContent The raw diff content to process
     * @param summarizer Optional function to summarize diff content
     * @param onSummarizationFailure Optional callback invoked when the summarizer fails
     * @return Processed diff content
     */
    public suspend fun processDiffContent(
        diffContent: String,
        summarizer: (suspend ((fullContent: String) -> String))?,
        onSummarizationFailure: ((Throwable) -> Unit)?
    ): String {
        // Content of 50,000 characters or fewer is returned untouched and never reaches the
        // summarizer.
        if (!DiffProcessingUtils.needsProcessing(diffContent)) {
            return diffContent
        }

        // The summarizer's output is returned as given, with no length check. When it throws, the
        // callback runs first and then the raw diff is truncated; an exception from the callback
        // itself escapes.
        return summarizer?.let { summarize ->
            runCatching { summarize(diffContent) }.getOrElse { e ->
                onSummarizationFailure?.invoke(e)
                DiffProcessingUtils.truncateDiff(diffContent)
            }
        } ?: DiffProcessingUtils.truncateDiff(diffContent)
    }
}
