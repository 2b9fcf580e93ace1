package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import java.net.URI
import kotlinx.serialization.Serializable

/**
 *  Represents a repository that can be cloned. The repository may be stored by a VCS service or may be an URL
 *  accessible to anyone.
 */
@Serializable
sealed interface VcsRepository : Project {
    /**
     *  The URI to be used for cloning.
     */
    val cloneUrl: URI

    /**
     * The ID is the clone URL's text as-is, so repositories with identical URLs share one ID.
     */
    override val id: ProjectId
        get() = ProjectId(cloneUrl.toString())
}
