/*
 * Models a named way to open a workspace as a database entity with a unique id, a title, an
 * optional icon and a stored suspend function. upsert creates or updates one by id, findById looks
 * it up, and open runs the stored function inside useEntity on a new workspace status.
 */
package com.jetbrains.toolbox.platform.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.rhizomedb.upsert
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.PersistentImageIdSerializer as ImageIdSerializer
import com.jetbrains.toolbox.platform.workspace.requests.WorkspaceStatusEntity

import fleet.kernel.change
import fleet.kernel.useEntity

import kotlin.uuid.Uuid

import kotlinx.serialization.builtins.serializer

class OpenMethodEntity(override val eid: Int) : Entity {
  val id: OpenMethodId by idAttr
  val title: String by titleAttr

  val icon: ImageId?
    get() = getOptional(iconAttr)

  /**
   * Runs the open method while an "Opening…" status entity exists for the workspace.
   *
   * Returns the result of the open method.
   */
  suspend fun open(workspace: WorkspaceEntity): Boolean {
    // The status is created in its own change call, so the entity already exists when useEntity
    // receives it.
    val status = change { WorkspaceStatusEntity.new(workspace.id, trl("Opening…")) }
    return useEntity(status) {
      // Reads the function set by upsert and calls it with the workspace; its Boolean comes back
      // through useEntity as the result of open.
      getRequired<suspend (WorkspaceEntity) -> Boolean>(openMethodAttr)(workspace)
    }
  }

  companion object : EntityType<OpenMethodEntity>(OpenMethodEntity::class, ::OpenMethodEntity) {
    /**
     * The unique index lets upsert and findById match an entity by id; the lambda yields a new
     * version-7 UUID id as the default.
     */
    private val idAttr =
      requiredValue("id", OpenMethodId.serializer(), Indexing.UNIQUE) { OpenMethodId(Uuid.generateV7()) }
    private val titleAttr = requiredValue("title", String.serializer())
    /**
     * Unlike the other attributes, this one takes no serializer, because a function value cannot
     * be serialized.
     */
    private val openMethodAttr =
      requiredTransient<suspend (WorkspaceEntity) -> Boolean>("openMethod")
    private val iconAttr = optionalValue("icon", ImageIdSerializer())

    context(scope: ChangeScope)
    fun upsert(
      id: OpenMethodId,
      title: String,
      icon: ImageId?,
      openMethod: suspend (WorkspaceEntity) -> Boolean,
    ): OpenMethodEntity = scope.upsert(this, idAttr, id) {
      it.set(titleAttr, title)
      it.set(iconAttr, icon)
      it.set(openMethodAttr, openMethod)
    }

    fun findById(id: OpenMethodId): OpenMethodEntity? = entity(idAttr, id)
  }
}
