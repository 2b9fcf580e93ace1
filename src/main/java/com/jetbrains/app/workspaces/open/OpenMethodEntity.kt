/*
 * Models database entities that open a workspace; each concrete kind declares a Type subclass
 * carrying its own unique id and title attributes. Instance getters read those attributes through
 * the entity's stored Type, and the companion scans every registered Type to list or find
 * instances.
 */
package com.jetbrains.app.workspaces.open

import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.toolbox.platform.workspace.OpenMethodId
import kotlin.reflect.KClass
import kotlinx.serialization.builtins.serializer

abstract class OpenMethodEntity : Entity {
  /**
   * Resolved on each access, so id and title read the attributes of the concrete subclass's Type.
   */
  private val type: Type<@UnsafeVariance OpenMethodEntity> get() = this.getRequired(Entity.type) as Type<@UnsafeVariance OpenMethodEntity>

  val id: OpenMethodId get() = this.getRequired(type.idAttr)
  val title: String get() = this.getRequired(type.titleAttr)

  abstract suspend fun open(workspace: WorkspaceEntity): Boolean

  companion object {
    private val openMethodTypes get() = EntityType.all().filterIsInstance<Type<*>>()

    fun all(): Collection<OpenMethodEntity> = openMethodTypes.flatMap { it.all() } as Collection<OpenMethodEntity>

    fun findById(id: OpenMethodId): OpenMethodEntity? {
      for (it in openMethodTypes) {
        // idAttr is indexed UNIQUE, so each type gives at most one match; the first type matching
        // wins.
        val v = entity(it.idAttr, id)
        if (v != null) return v
      }
      return null
    }
  }

  abstract class Type<E : OpenMethodEntity>(clazz: KClass<out Type<E>>, reify: (Int) -> E) :
    EntityType<E>(clazz.qualifiedName ?: error("$clazz does not have a qualified name"), "", reify) {
    val idAttr = requiredValue("id", OpenMethodId.serializer(), Indexing.UNIQUE)
    val titleAttr = requiredValue("title", String.serializer())
  }
}
