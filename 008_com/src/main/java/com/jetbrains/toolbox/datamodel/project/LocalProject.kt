/*
 * Models a project on local disk as a serializable value, tagged "local-project", with its
 * modification time stored as an ISO-8601 string. Its key comes from the path, and it defines its
 * order against other projects, deferring to the base Project comparison when the other project is
 * not local.
 */
package com.jetbrains.toolbox.datamodel.project

import com.jetbrains.toolbox.datamodel.NewOpenItem
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("local-project")
data class LocalProject(
    override val name: String,
    val path: String,
    override val displayPath: String,
    @Serializable(with = InstantIso8601Serializer::class)
    val lastModified: Instant,
    val lightIcon: ImageData? = null,
    val darkIcon: ImageData? = null,
    val favorite: Boolean = false,
    val vcsInfo: Set<VcsInfo> = emptySet(),
    val newOpenItems: Set<NewOpenItem> = emptySet(),
    val defaultNewOpenItem: ChannelId? = null,
) : Project() {
    /**
     * The key uses the path, not the name, so two projects that share a name but live at different
     * paths get distinct keys.
     */
    override fun key(): String = "project-$path"

    // Favorites sort before other local projects; the rest are ordered by modification time, then by name.
    override fun compareTo(other: Project): Int {
        if (other !is LocalProject) {
            return super.compareTo(other)
        }
        return when {
            // Two favorites compare by name in reverse: for "a" and "b", "b".compareTo("a") is
            // positive, so "a" sorts after "b".
            favorite && other.favorite -> other.name.compareTo(name)
            favorite && !other.favorite -> -1
            !favorite && other.favorite -> 1
            // Among non-favorites, equal times fall back to ascending name; otherwise the earlier
            // lastModified sorts first.
            lastModified == other.lastModified -> name.compareTo(other.name)
            else -> lastModified.compareTo(other.lastModified)
        }
    }
}
