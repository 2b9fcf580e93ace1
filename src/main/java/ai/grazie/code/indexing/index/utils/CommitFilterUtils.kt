package ai.grazie.code.indexing.index.utils

import ai.grazie.code.indexing.ce.model.EmbGitCommit

/**
 * Utility functions for filtering commits based on various criteria.
 */
public object CommitFilterUtils {
    /**
     * Determines if a commit should be filtered out based on specific criteria.
     *
     * This method checks if the commit should be excluded from indexing based on:
     * 1. Whether it is a merge commit (identified by "merge" and "from" in subject, case insensitive)
     * 2. Whether it contains "dependabot" in the body (case insensitive)
     *
     * @param commit The EmbGitCommit to evaluate
     * @return true if the commit should be filtered out, false otherwise
     */
    public fun shouldFilterOut(commit: EmbGitCommit): Boolean {
        // Either check alone excludes a commit; the body is read only when the subject does not
        // already look like a merge.
        return isMergeCommit(commit) || isBotCommit(commit)
    }

    /**
     * Filters a list of commits and returns only those that should be indexed.
     *
     * This method takes a list of commits and returns a new list containing only
     * the commits that pass the filter criteria in shouldFilterOut().
     *
     * @param commits List of EmbGitCommit objects to filter
     * @return List of filtered EmbGitCommit objects that should be indexed
     */
    public fun filterCommitsForIndexing(commits: List<EmbGitCommit>): List<EmbGitCommit> {
        // filterNot keeps the input order and returns a new list, so an empty input gives an empty
        // list.
        return commits.filterNot { shouldFilterOut(it) }
    }

    /**
     * Checks if a commit is a merge commit based on its subject.
     *
     * A commit is identified as a merge commit if its subject contains both "merge" and "from"
     * (case insensitive).
     *
     * @param commit The EmbGitCommit to evaluate
     * @return true if the commit is a merge commit, false otherwise
     */
    public fun isMergeCommit(commit: EmbGitCommit): Boolean {
        // Both words are plain substring matches anywhere in the subject, so "Merge pull request
        // #1 from x" is matched while "Merge branch 'a' into b" is not.
        return commit.meta.subject.let { subject ->
            subject.contains("merge", ignoreCase = true) &&
                    subject.contains("from", ignoreCase = true)
        }
    }

    /**
     * Checks if a commit is likely created by a bot based on its body.
     *
     * A commit is identified as a bot commit if its body contains "dependabot" (case insensitive).
     *
     * @param commit The EmbGitCommit to evaluate
     * @return true if the commit is likely created by a bot, false otherwise
     */
    public fun isBotCommit(commit: EmbGitCommit): Boolean {
        // Only the body is checked; "dependabot" in the subject alone does not count.
        return commit.meta.body.contains("dependabot", ignoreCase = true)
    }
}
