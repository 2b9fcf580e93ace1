/*
 * Keeps one database entity per source recording whether that source blocks remote-development
 * plugins and whether it blocks third-party plugins. The companion declares the attributes, with
 * source uniquely indexed, and offers create, find, upsert and remove keyed on that source.
 * Writes, including the two flag setters, need a ChangeScope, while find and the flag reads do
 * not. upsert looks the source up first and either overwrites the flags or creates a new entity.
 */
package com.jetbrains.toolbox.platform.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

/**
 * Each instance is a handle to the entity with this eid, and its two flags are read through the
 * companion's attributes.
 */
class PluginPreventer(override val eid: EID): Entity {
  val preventsRemoteDevelopmentPlugins by preventsRemoteDevelopmentPluginsAttr
  val preventsThirdPartyPlugins by preventsThirdPartyPluginsAttr

  context(_: ChangeScope)
  fun setPreventsRemoteDevelopmentPlugins(value: Boolean) {
    set(preventsRemoteDevelopmentPluginsAttr, value)
  }

  context(_: ChangeScope)
  fun setPreventsThirdPartyPlugins(value: Boolean) {
    set(preventsThirdPartyPluginsAttr, value)
  }

  companion object: EntityType<PluginPreventer>(PluginPreventer::class, ::PluginPreventer) {
    /**
     * The unique index allows at most one preventer per source, which is what lets find and upsert
     * key on the source alone.
     */
    private val sourceAttr = requiredTransient<String>("source", Indexing.UNIQUE)
    private val descriptionAttr = requiredTransient<String>("description")
    /**
     * Both flags default to false, while source and description have no default, so create sets
     * all four explicitly.
     */
    private val preventsRemoteDevelopmentPluginsAttr = requiredTransient<Boolean>("preventsRemoteDevelopmentPlugins") { false }
    private val preventsThirdPartyPluginsAttr = requiredTransient<Boolean>("preventsThirdPartyPlugins") { false }

    context(_: ChangeScope)
    fun create(source: String, description: String, preventsRemoteDevelopmentPlugins: Boolean, preventsThirdPartyPlugins: Boolean): PluginPreventer =
      PluginPreventer.new {
        it[sourceAttr] = source
        it[descriptionAttr] = description
        it[preventsRemoteDevelopmentPluginsAttr] = preventsRemoteDevelopmentPlugins
        it[preventsThirdPartyPluginsAttr] = preventsThirdPartyPlugins
      }

    fun find(source: String): PluginPreventer? =
      entity(sourceAttr, source)

    context(_: ChangeScope)
    /**
     * An existing entity keeps the description it was created with; only the two flags are
     * overwritten.
     */
    fun upsert(source: String, description: String, preventsRemoteDevelopmentPlugins: Boolean, preventsThirdPartyPlugins: Boolean) {
      // create is reached only when find returns null, so upsert never tries to add a second
      // entity for a source that already has one.
      find(source)
        ?.also {
          it.setPreventsRemoteDevelopmentPlugins(preventsRemoteDevelopmentPlugins)
          it.setPreventsThirdPartyPlugins(preventsThirdPartyPlugins)
        }
        ?: create(source, description, preventsRemoteDevelopmentPlugins, preventsThirdPartyPlugins)
    }

    context(_: ChangeScope)
    fun remove(source: String) {
      // Removing a source that has no preventer does nothing.
      find(source)?.delete()
    }
  }

}
