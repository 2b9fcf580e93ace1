/*
 * Declares a database entity that holds one required url string. requestNavigation creates it
 * inside a ChangeScope, and the outbound dispatcher later reads url back from it.
 */
package com.jetbrains.toolbox.platform.navigation

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlinx.serialization.builtins.serializer

class OutboundNavigationRequestEntity(override val eid: EID) : Entity {

  companion object : EntityType<OutboundNavigationRequestEntity>(
    metaClass = OutboundNavigationRequestEntity::class,
    constructor = ::OutboundNavigationRequestEntity,
  ) {
    /**
     * Required attribute, so every entity must carry a url; requestNavigation sets it at creation.
     */
    private val urlAttribute: Required<String> = requiredValue("url", String.serializer())

    fun requestNavigation(scope: ChangeScope, url: String): OutboundNavigationRequestEntity {
      return with(scope) { OutboundNavigationRequestEntity.new {
        it[urlAttribute] = url
      } }
    }
  }

  /**
   * Delegates to the url attribute stored under this entity's eid.
   */
  val url: String by urlAttribute

}
