/*
 * Describes a project stored at a filesystem path, serialized under the "local-project" tag, with
 * default and per-application open items, light and dark icons, VCS info and a favorite flag. Its
 * ordering puts favorites first and otherwise sorts by modification time.
 */
package com.jetbrains.toolbox.datamodel.project

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.NewOpenItem
import com.jetbrains.toolbox.datamodel.OpenItem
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
    val defaultOpenItem: ApplicationIdAndChannel = ApplicationIdAndChannel.empty,
    @Serializable(with = InstantIso8601Serializer::class)
    val lastModified: Instant,
    val lightIcon: ImageData? = null,
    val darkIcon: ImageData? = null,
    val favorite: Boolean = false,
    val vcsInfo: Set<VcsInfo> = emptySet(),
    val openItems: Set<OpenItem> = emptySet(),
    val newOpenItems: Set<NewOpenItem> = emptySet(),
    val defaultNewOpenItem: ChannelId? = null
) : Project() {

    /**
     * The key depends on path alone, so entries with the same path share a key; for example, path
     * "/a" gives "project-/a".
     */
    override fun key(): String = "project-$path"

    override fun compareTo(other: Project): Int {
        // Comparisons with other Project kinds use the base ordering.
        if (other !is LocalProject) {
            return super.compareTo(other)
        }
        // When both are favorites, names sort descending: with this.name "a" and other.name "b",
        // "b".compareTo("a") is positive, so "a" sorts after "b".
        return if (favorite && other.favorite) {
            other.name.compareTo(name)
        } else if (favorite && !other.favorite) {
            -1
        } else if (!favorite && other.favorite) {
            1
        } else if (lastModified == other.lastModified) {
            name.compareTo(other.name)
        } else {
            lastModified.compareTo(other.lastModified)
        }
    }
}
