/*
 * Serializable VcsRepository record adding a project name and instance string; its clone URL is
 * encoded and decoded through PartialUriSerializer rather than the default serializer.
 */
package com.jetbrains.toolbox.project

import java.net.URI
import kotlinx.serialization.Serializable

@Serializable
data class SpaceRepository(
    override val name: String,
    override val iconSet: IconSet,
    @Serializable(with = PartialUriSerializer::class)
    override val cloneUrl: URI,
    val projectName: String,
    val instance: String,
) : VcsRepository
