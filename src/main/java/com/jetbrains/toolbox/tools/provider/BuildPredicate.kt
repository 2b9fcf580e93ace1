package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.ToolSearchRule

/**
 * Represents a predicate for filtering or selecting build information.
 * This is a sealed interface, which means all its implementations are known at compile time.
 *
 * The predicate can be of two main types: [Multiple] and [Single].
 */
sealed interface BuildPredicate {
    /**
     * Represents a predicate that can match multiple builds.
     */
    sealed interface Multiple : BuildPredicate {
        /**
         * Matches all builds of the tool with [toolId].
         */
        data class All(val toolId: ToolId) : Multiple

        /**
         * A predicate built upon a list of search rules.
         *
         * @property rules A list of [ToolSearchRule] that define the search criteria.
         */
        data class BySearchRules(val rules: List<ToolSearchRule>) : Multiple
    }

    /**
     * Represents a predicate that applies to a single build.
     */
    sealed interface Single : BuildPredicate {
        /**
         * Matches the JBClient build that has the [buildNumber].
         *
         * @property buildNumber The specific [BuildNumber] to be matched.
         * @property toolId The tool id to match, if any.
         */
        data class WithJbClient(val buildNumber: BuildNumber, val toolId: ToolId? = null) : Single

        /**
         * Matches the last build that is considered 'stable'.
         *
         * @property toolId The ID of the tool to which this predicate applies.
         */
        data class LastStable(val toolId: ToolId) : Single

        /**
         * Matches the last build within the specified [versionName] version line.
         *
         * @property toolId The [ToolId] this predicate applies to.
         * @property versionName The version name
         */
        data class Last(val toolId: ToolId, val versionName: String) : Single

        /**
         * Matches a specific build identified by its [buildNumber].
         *
         * @property toolId The ID of the tool to which this predicate applies.
         * @property buildNumber The specific [BuildNumber] to be matched.
         * @property versionName The version name, if any is specified.
         */
        data class Specific(val toolId: ToolId, val buildNumber: BuildNumber, val versionName: String? = null) : Single
    }

    companion object {
        /**
         * Matches the latest stable build of the tool with [toolId].
         */
        fun latestStable(toolId: ToolId): Single = Single.LastStable(toolId)
    }
}
