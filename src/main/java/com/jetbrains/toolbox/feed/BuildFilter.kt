/*
 * Decides whether a build number passes a filter given as a set of build numbers. An absent set
 * lets every build through, and equality and hashing follow the set.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import kotlinx.serialization.Serializable

@Serializable
class BuildFilter(
    private val builds: Set<@Serializable(BuildNumberSerializer::class) BuildNumber>? = null
) {

    fun matches(build: BuildNumber): Boolean {
        // A null set matches any build, while an empty set matches none.
        return builds == null || build in builds
    }

    override fun toString() = this.builds.toString()

    override fun hashCode(): Int {
        return this.builds?.hashCode() ?: 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BuildFilter) return false
        return this.builds == other.builds
    }
}
