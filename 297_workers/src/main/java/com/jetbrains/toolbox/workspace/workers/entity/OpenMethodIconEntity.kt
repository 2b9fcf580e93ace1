package com.jetbrains.toolbox.workspace.workers.entity

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.rhizomedb.upsert
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.PersistentImageIdSerializer as ImageIdSerializer
import com.jetbrains.toolbox.platform.workspace.OpenMethodId

/**
 * Stores the icon of an open method, keyed by its [OpenMethodId].
 */
class OpenMethodIconEntity(override val eid: Int) : Entity {

  /**
   * Entity type of [OpenMethodIconEntity]; defines its attributes and serves as the entity instance factory.
   */
  companion object : EntityType<OpenMethodIconEntity>(OpenMethodIconEntity::class, ::OpenMethodIconEntity) {

    /**
     * Unique identity attribute: the open method the icon belongs to.
     */
    private val openMethodIdAttr: Required<OpenMethodId> = requiredValue("open-method-id",
                                                                                    OpenMethodId.serializer(),
                                                                                    Indexing.UNIQUE)

    /**
     * Not indexed: several open methods may share one icon.
     */
    private val iconAttr: Required<ImageId> = requiredValue("icon",
                                                                       ImageIdSerializer())

    /**
     * Creates new entity or modify existing one using the [OpenMethodId] as identity
     * @return OpenMethodIconEntity
     * @param scope change scope for write operation
     */
    fun upsert(scope: ChangeScope, id: OpenMethodId, icon: ImageId): OpenMethodIconEntity =
      scope.upsert(OpenMethodIconEntity, openMethodIdAttr, id) {
        // Replaces any icon stored earlier for this id.
        it[iconAttr] = icon
        // The identity is written too, so an entity newly created here carries its required unique
        // key; for an existing match it is the same value.
        it[openMethodIdAttr] = id
      }

    /**
     * Gets open method icon
     * @param id entity identity
     * @return [ImageId] or null if not found
     */
    fun getIcon(id: OpenMethodId): ImageId? {
      val entity = entity(openMethodIdAttr, id)
      // The safe call returns null for an unknown id instead of reaching getRequired, which
      // expects the attribute to be present.
      return entity?.icon
    }
  }

  /**
   * Icon of the open method.
   */
  val icon: ImageId
    get() = getRequired(iconAttr)

}
