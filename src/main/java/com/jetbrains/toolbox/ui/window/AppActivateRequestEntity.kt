package com.jetbrains.toolbox.ui.window

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.change
import fleet.kernel.rete.first
import fleet.kernel.rete.query

/**
 * A request to bring the application forward; AppActivationWorker handles each one that is added.
 */
class AppActivateRequestEntity(override val eid: Int) : Entity {
  companion object : EntityType<AppActivateRequestEntity>(AppActivateRequestEntity::class, ::AppActivateRequestEntity) {
    suspend fun activateApp() {
      change { new() }
    }
  }
}

/**
 * Requests activation and waits until the main window or the tray widget is open.
 */
suspend fun activateAppAndWait() {
  AppActivateRequestEntity.activateApp()
  query { WindowEntity.all().any { it.id == KnownWindowIds.mainWindow || it.id == KnownWindowIds.trayWidget } }.first { it }
}
