/*
 * Immutable, serializable record of a project checked out on the local file system, with Okio
 * paths encoded through OkioPathSerializer.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
public data class FileSystemProject(
    public override val id: ProjectId,
    public override val name: String,
    public override val iconSet: IconSet,
    @Serializable(OkioPathSerializer::class)
    public val directory: Path,
    @Serializable(OkioPathSerializer::class)
    public val file: Path?,
    public override val lastModified: Instant,
    public override val deleted: Boolean = false
) : CheckedOutProject {

    /**
     * Returns a copy with only the deleted flag changed, leaving this instance unchanged.
     */
    public override fun setDeleted(value: Boolean): FileSystemProject = copy(deleted = value)

    /**
     * Resolves to the file when one is set and to the directory when file is null.
     */
    public val path: Path
        get() = file ?: directory

    public companion object
}
