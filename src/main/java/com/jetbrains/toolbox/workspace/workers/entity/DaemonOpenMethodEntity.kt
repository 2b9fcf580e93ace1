/*
 * Defines a workspace open method whose action is a suspend lambda held in a transient attribute,
 * next to a persisted optional icon. upsert runs inside a change scope and writes the title, icon
 * and lambda onto the entity matching the id. open later shows an "Opening…" status for the
 * workspace and invokes that stored lambda, returning its result.
 */
package com.jetbrains.toolbox.workspace.workers.entity

import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.app.workspaces.open.OpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.OpenMethodId
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.upsert
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.PersistentImageIdSerializer
import com.jetbrains.toolbox.platform.workspace.requests.WorkspaceStatusEntity
import fleet.kernel.change
import fleet.kernel.useEntity

class DaemonOpenMethodEntity(override val eid: Int) : OpenMethodEntity() {
  val icon: ImageId?
    get() = this[iconAttr]

  // The status entity stays alive only while the open method runs
  override suspend fun open(workspace: WorkspaceEntity): Boolean =
    change { WorkspaceStatusEntity.new(workspace.id, trl("Opening…")) }
      .useEntity { this@DaemonOpenMethodEntity[openMethodAttr](workspace) }

  companion object : OpenMethodEntity.Type<DaemonOpenMethodEntity>(DaemonOpenMethodEntity.Companion::class, ::DaemonOpenMethodEntity) {
    /**
     * Transient, so the lambda is not persisted; being required, every entity made through upsert
     * must carry one.
     */
    private val openMethodAttr = requiredTransient<suspend (WorkspaceEntity) -> Boolean>("openMethod")

    /**
     * Optional, so icon reads null when upsert was given a null icon.
     */
    private val iconAttr = optionalValue("icon", PersistentImageIdSerializer())

    context(scope: ChangeScope)
    fun upsert(
      id: OpenMethodId,
      title: String,
      icon: ImageId?,
      openMethod: suspend (workspace: WorkspaceEntity) -> Boolean,
    ): DaemonOpenMethodEntity = scope.upsert(this, idAttr, id) {
      it.set(titleAttr, title)
      it.set(iconAttr, icon)
      it.set(openMethodAttr, openMethod)
    }
  }
}
