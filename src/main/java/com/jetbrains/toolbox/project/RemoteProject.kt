/*
 * Models a project checked out in a remote environment as an immutable serializable record; its id
 * is derived from the environment and remote project ids, and beforeOpen is skipped by
 * serialization, so a decoded instance gets the no-op hook.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlin.jvm.JvmInline

@Serializable
data class RemoteProject(
    val environmentId: EnvironmentId,
    val remoteProjectId: String,
    override val name: String,
    override val iconSet: IconSet,
    override val lastModified: Instant,
    override val deleted: Boolean,
    val location: String,
    val paths: List<String>,
    val source: Source,
    val ideHint: String? = null,
    @Transient val beforeOpen: suspend () -> Unit = {}
) : CheckedOutProject {


    // Wraps the environment id so it cannot be confused with other string ids.
    @Serializable
    @JvmInline
    value class EnvironmentId(val value: String)

    // Stored and serialized; defaults to the id combined from environment and remote project id.
    override val id: ProjectId = fullRemoteProjectId(environmentId, remoteProjectId)

    // Copying rebuilds the object, so id is recomputed from the unchanged ids and stays the same.
    public override fun setDeleted(value: Boolean): RemoteProject = copy(deleted = value)

    enum class Source { Agent, CachedStub }
}
