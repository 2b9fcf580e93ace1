/*
 * Defines a database entity for one way of opening a workspace: a unique id, a title, an optional
 * icon, and a suspend function that does the opening. `upsert` creates or refreshes the entity by
 * id, and `findById` looks it up. `open` first records an "Opening…" status for the workspace,
 * then runs the stored function and returns its result.
 */
package com.jetbrains.toolbox.platform.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.upsert
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.image.internal.IdImageSerializer
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.workspace.requests.WorkspaceStatusEntity
import fleet.kernel.change
import fleet.kernel.useEntity
import kotlin.uuid.Uuid
import kotlinx.serialization.builtins.serializer

class OpenMethodEntity(override val eid: EID) : Entity {
  val id: OpenMethodId by idAttr
  val title: String by titleAttr
  val icon: Image.IdImage? get() = this[iconAttr]

  // Shows an "Opening…" status for the workspace while the open method runs.
  suspend fun open(workspace: WorkspaceEntity): Boolean {
    // The status entity is created in its own `change` before the open function runs, so it is
    // written before the possibly long call starts.
    val progress = change {
      WorkspaceStatusEntity.new(workspace.id, trl("Opening\u2026"))
    }
    return useEntity(progress) {
      // Whatever Boolean the stored function returns is passed straight back as the result of
      // `open`.
      val openMethod: suspend (WorkspaceEntity) -> Boolean = this@OpenMethodEntity[openMethodAttr]
      openMethod(workspace)
    }
  }

  companion object : EntityType<OpenMethodEntity>(OpenMethodEntity::class, ::OpenMethodEntity) {
    private val idAttr = requiredValue("id", OpenMethodId.serializer(), Indexing.UNIQUE) { OpenMethodId(Uuid.generateV7()) }
    private val titleAttr = requiredValue("title", String.serializer())

    /**
     * This attribute has no serializer, unlike the others, because it holds a live function value
     * rather than data.
     */
    private val openMethodAttr = requiredTransient<suspend (WorkspaceEntity) -> Boolean>("openMethod")

    private val iconAttr = optionalValue("icon", IdImageSerializer)

    context(_: ChangeScope)
    /**
     * Matching is on `idAttr`, so an existing entity with the same id is updated in place.
     * Otherwise a new one is created, and title, icon and function are all overwritten.
     */
    fun upsert(
      id: OpenMethodId,
      title: String,
      icon: Image.IdImage?,
      openMethod: suspend (WorkspaceEntity) -> Boolean,
    ): OpenMethodEntity =
      OpenMethodEntity.upsert(idAttr, id) {
        it.set(titleAttr, title)
        it.set(iconAttr, icon)
        it.set(openMethodAttr, openMethod)
      }

    fun findById(id: OpenMethodId): OpenMethodEntity? = entity(idAttr, id)

  }
}
