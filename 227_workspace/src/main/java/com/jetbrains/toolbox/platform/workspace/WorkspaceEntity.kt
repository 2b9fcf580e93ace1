/*
 * Models a workspace as a database entity whose fields are read through delegates backed by
 * attributes declared in the companion object. The id attribute is unique, so upsert finds a
 * workspace by id, creates it if absent, and then writes every other attribute.
 */
package com.jetbrains.toolbox.platform.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.upsert
import com.jetbrains.toolbox.platform.environments.EnvironmentEntity
import fleet.kernel.DurableEntityType
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.builtins.serializer

class WorkspaceEntity(override val eid: Int) : Entity {
  val id: WorkspaceId by idAttr
  val title: String by titleAttr
  val location: String by locationAttr
  val lastModified: Instant? by lastModifiedAttr
  val environment: EnvironmentEntity by environmentAttr
  val roots: Set<String> by rootsAttr
  companion object : DurableEntityType<WorkspaceEntity>(WorkspaceEntity::class, ::WorkspaceEntity) {
    /**
     * The unique index makes the id the lookup key for upsert, and the trailing lambda yields a
     * fresh time-ordered version-7 UUID.
     */
    private val idAttr = requiredValue("id", WorkspaceId.serializer(), Indexing.UNIQUE) { WorkspaceId(Uuid.generateV7()) }
    private val titleAttr = requiredValue("title", String.serializer())
    private val locationAttr = requiredValue("location", String.serializer())
    private val lastModifiedAttr = optionalValue("lastModified", Instant.serializer())
    private val environmentAttr = requiredRef<EnvironmentEntity>("environment")
    private val rootsAttr = manyValues("roots", String.serializer())

    context(_: ChangeScope)
    /**
     * Calling this again with an existing id rewrites title, location, environment, lastModified
     * and roots on that same entity instead of adding a second one.
     */
    fun upsert(
      id: WorkspaceId,
      paths: Set<String>,
      title: String,
      environment: EnvironmentEntity,
      location: String,
      lastModified: Instant?,
    ) : WorkspaceEntity =
      upsert(idAttr, id) {
        it[titleAttr] = title
        it[locationAttr] = location
        it[environmentAttr] = environment
        it[lastModifiedAttr] = lastModified
        it[rootsAttr] = paths
      }
  }
}
