/*
 * Records a main-window navigation request as an entity whose one required attribute keeps the URI
 * as text; new() writes it inside a ChangeScope, and uri() parses it back.
 */
package com.jetbrains.toolbox.platform.navigation

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlinx.serialization.builtins.serializer
import java.net.URI

class MainWindowNavigationRequestEntity(override val eid: Int) : Entity {
  private val rawUrl by urlAttribute

  /**
   * Parsed anew on each call; URI.create throws IllegalArgumentException on invalid text.
   */
  fun uri(): URI = URI.create(rawUrl)

  companion object : EntityType<MainWindowNavigationRequestEntity>(
    MainWindowNavigationRequestEntity::class,
    ::MainWindowNavigationRequestEntity,
  ) {
    private val urlAttribute = requiredValue("url", String.serializer())

    context(_: ChangeScope)
    internal fun new(uri: URI): MainWindowNavigationRequestEntity = new {
      it[urlAttribute] = uri.toString()
    }
  }
}
