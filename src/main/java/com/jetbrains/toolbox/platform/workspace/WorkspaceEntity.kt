/*
 * Defines the database entity for a workspace: its id, title, location, environment, root paths,
 * icon, favorite flag and an `exists` flag. `upsert` creates or refreshes a workspace by id, and
 * `findById` looks one up. `checkExists` compares the stored `exists` flag with the file system
 * for local workspaces and writes it back in a `change` only when the two disagree.
 */
package com.jetbrains.toolbox.platform.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.set
import com.jetbrains.rhizomedb.upsert
import com.jetbrains.toolbox.platform.environments.EnvironmentEntity
import com.jetbrains.toolbox.platform.image.internal.IdImageSerializer
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.workspace.requests.SetWorkspaceFavoriteRequest
import fleet.kernel.change
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.builtins.serializer
import org.tinylog.kotlin.Logger

class WorkspaceEntity(override val eid: EID) : Entity {
  val id: WorkspaceId by idAttr
  val title: String by titleAttr
  val location: String by locationAttr
  val lastModified: Instant? by lastModifiedAttr

  val environment: EnvironmentEntity by environmentAttr

  val roots: Set<String> by rootsAttr

  val icon: Image.IdImage? by iconAttr

  val favorite: Boolean get() = this[favoriteAttr]

  // Favorite changes go through a request rather than a direct attribute write.
  context(_: ChangeScope)
  fun setFavorite(favorite: Boolean) {
    SetWorkspaceFavoriteRequest.new(id, favorite)
  }

  val exists: Boolean get() = this[existsAttr]

  context(_: ChangeScope)
  /**
   * Unlike `setFavorite`, this writes the attribute directly, and `checkExists` relies on it.
   */
  fun setExists(exists: Boolean) {
    this[existsAttr] = exists
  }

  companion object : EntityType<WorkspaceEntity>(WorkspaceEntity::class, ::WorkspaceEntity) {
    private val idAttr = requiredValue("id", WorkspaceId.serializer(), Indexing.UNIQUE) { WorkspaceId(Uuid.generateV7()) }
    private val titleAttr = requiredValue("title", String.serializer())
    private val locationAttr = requiredValue("location", String.serializer())
    private val lastModifiedAttr = optionalValue("lastModified", Instant.serializer())
    private val environmentAttr = requiredRef<EnvironmentEntity>("environment")
    private val rootsAttr = manyValues("roots", String.serializer())
    private val iconAttr = optionalValue("icon", IdImageSerializer)

    private val favoriteAttr = requiredValue("favorite", Boolean.serializer())
    /**
     * Defaults to true, so a new workspace counts as existing until `checkExists` finds otherwise.
     * `upsert` never sets this flag, so refreshing a workspace leaves the stored value alone.
     */
    private val existsAttr = requiredValue("exists", Boolean.serializer()) { true }

    context(_: ChangeScope)
    /**
     * The `paths` argument becomes the `roots` set. Existing workspaces are matched by `id`.
     */
    fun upsert(
      id: WorkspaceId,
      paths: Set<String>,
      title: String,
      environment: EnvironmentEntity,
      location: String,
      lastModified: Instant?,
      icon: Image.IdImage?,
      favorite: Boolean,
    ): WorkspaceEntity =
      WorkspaceEntity.upsert(idAttr, id) {
        it.set(titleAttr, title)
        it.set(locationAttr, location)
        it.set(environmentAttr, environment)
        it.set(lastModifiedAttr, lastModified)
        it.set(rootsAttr, paths)
        it.set(iconAttr, icon)
        it.set(favoriteAttr, favorite)
      }

    fun findById(id: WorkspaceId): WorkspaceEntity? = entity(idAttr, id)

  }
}

/**
 * Only local environments with at least one root are checked; every other workspace reports true
 * without touching the stored flag. One present root is enough. With roots {"/a", "/b"}, where /a
 * is gone and /b is present, the result is true.
 */
internal suspend fun WorkspaceEntity.checkExists(): Boolean = if (environment.isLocal && roots.isNotEmpty()) {
    val actuallyExists = roots.any { Path.of(it).safeCheckExists() }
    // Writing only on a mismatch avoids opening a `change` on every check.
    if (exists != actuallyExists) {
        change {
            setExists(actuallyExists)
        }
    }
    actuallyExists
} else true

private fun Path.safeCheckExists(): Boolean = try {
    Files.exists(this)
} catch (ex: Exception) {
    Logger.warn("Couldn't check existence of path $this due to error: ${ex.message}")
    // If the existence check fails, the path is treated as present, so a path that can't be
    // checked does not mark the workspace as missing.
    true // Assume it exists
}
