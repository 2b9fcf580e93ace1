/*
 * Models workspaces as database entities whose attributes are declared per workspace kind. Each
 * Type subclass defines its own id, title, location and lastModified attributes, and the entity's
 * getters look up the entity's runtime type to read them. Subclass builders call fill to set all
 * four, and the companion collects workspaces across every registered Type.
 */
package com.jetbrains.app.workspaces

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.toolbox.platform.workspace.WorkspaceId
import fleet.kernel.DurableEntityType
import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlinx.serialization.builtins.serializer

abstract class WorkspaceEntity : Entity {
  /**
   * The getters read the attributes of the concrete subtype through this cast, which fails if the
   * entity's type is not a WorkspaceEntity.Type.
   */
  private val type: Type<WorkspaceEntity> get() = this[Entity.type] as Type<WorkspaceEntity>
  val id: WorkspaceId get() = this[type.idAttr]
  val title: String get() = this[type.titleAttr]
  val location: String get() = this[type.locationAttr]
  val lastModified: Instant? get() = this[type.lastModifiedAttr]
  /**
   * Empty unless a subclass overrides it.
   */
  open val roots: Set<WorkspaceRootEntity> get() = emptySet()

  // Each workspace kind registers its own type, identified by the type class's qualified name.
  abstract class Type<E : WorkspaceEntity>(
    clazz: KClass<out Type<E>>,
    cons: (Int) -> E,
  ) : DurableEntityType<E>(
    clazz.qualifiedName ?: error("$clazz does not have a qualified name"),
    "",
    cons,
  ) {
    // UNIQUE indexing means no two entities may share a value of this id attribute.
    val idAttr: Required<WorkspaceId> = requiredValue("id", WorkspaceId.serializer(), Indexing.UNIQUE)
    internal val titleAttr: Required<String> = requiredValue("title", String.serializer())
    internal val locationAttr: Required<String> = requiredValue("location", String.serializer())
    internal val lastModifiedAttr: Optional<Instant> = optionalValue("lastModified", Instant.serializer())

    // Protected, so only Type subclasses call it from their builders to write the four shared
    // attributes.
    protected fun EntityBuilder.Target<E>.fill(
      id: WorkspaceId,
      title: String,
      location: String,
      lastModified: Instant?,
    ) {
      set(this@Type.idAttr, id)
      set(this@Type.titleAttr, title)
      set(this@Type.locationAttr, location)
      set(this@Type.lastModifiedAttr, lastModified)
    }
  }

  companion object {
    /**
     * Recomputed on each access from the entity types registered at that moment.
     */
    private val workspaceTypes: List<WorkspaceEntity.Type<*>>
      get() = EntityType.all().filterIsInstance<WorkspaceEntity.Type<*>>()

    // Workspaces of every registered workspace type.
    fun all(): Collection<WorkspaceEntity> = workspaceTypes.flatMap { it.all() }
  }
}
