/*
 * Serializable record of a project checked out in a remote environment, whose project id is built
 * from the environment and remote identifiers.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlin.jvm.JvmInline
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class RemoteProject(
    val environmentId: EnvironmentId,
    private val remoteProjectId: String,
    override val name: String,
    override val iconSet: IconSet,
    @Serializable(with = InstantIso8601Serializer::class) override val lastModified: Instant,
    val location: String,
    val paths: List<String>,
    val source: Source
) : CheckedOutProject {

    /**
     * Declared in the class body, so equals, hashCode and toString ignore it, while copy
     * recomputes it through the constructor.
     */
    override val id: ProjectId = fullRemoteProjectId(environmentId, remoteProjectId)

    @Serializable
    @JvmInline
    value class EnvironmentId(val value: String)

    enum class Source {
        Agent,
        CachedStub
    }
}
