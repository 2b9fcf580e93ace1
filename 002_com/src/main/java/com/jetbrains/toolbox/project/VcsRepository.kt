/*
 * A sealed, serializable project type whose id is computed from its clone URL.
 */
package com.jetbrains.toolbox.project

import java.net.URI
import kotlinx.serialization.Serializable

@Serializable
public sealed interface VcsRepository : Project {
    override val id: ProjectId
        get() = ProjectId(cloneUrl.toString())

    public val cloneUrl: URI
}
