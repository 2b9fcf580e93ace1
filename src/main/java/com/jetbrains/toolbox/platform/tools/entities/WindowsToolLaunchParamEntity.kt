/*
 * Keeps one run-as mode string for each installed tool as an entity in the rhizomedb store.
 * Creating or changing an entity needs a ChangeScope, and lookups go through the reference to the
 * installed tool.
 */
package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

class WindowsToolLaunchParamEntity(override val eid: Int): Entity {
  companion object : EntityType<WindowsToolLaunchParamEntity>(WindowsToolLaunchParamEntity::class, ::WindowsToolLaunchParamEntity) {
    /**
     * Because of UNIQUE, findByInstalledTool returns at most one entity for a given tool, or null
     * when the tool has none.
     */
    private val installedToolAttr: Required<InstalledToolEntity> = requiredRef("installedTool", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    private val runAsMenuModeAttr: Required<String> = requiredTransient("runAsMenuMode")

    context(scope: ChangeScope)
    fun new(
      installedTool: InstalledToolEntity,
      runAsMenuMode: String,
    ) = new {
      it[installedToolAttr] = installedTool
      it[runAsMenuModeAttr] = runAsMenuMode
    }

    fun findByInstalledTool(installedTool: InstalledToolEntity): WindowsToolLaunchParamEntity? {
      return installedToolAttr.entity(installedTool)
    }
  }

  val installedTool: InstalledToolEntity by installedToolAttr
  val runAsMenuMode by runAsMenuModeAttr

  context(_: ChangeScope)
  /**
   * This needs a ChangeScope, so callers must run it inside a change block, as toolRunAsAction
   * does.
   */
  fun setRunAsMenuMode(value: String) {
    this[runAsMenuModeAttr] = value
  }
}
