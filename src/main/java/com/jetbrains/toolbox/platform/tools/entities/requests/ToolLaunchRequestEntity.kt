/*
 * Keeps at most one launch request per tool and tracks its status: LAUNCHING, RUNNING, ERROR or
 * LAUNCH_FAILED. The companion declares the attributes, creates requests and finds a tool's
 * request through the unique tool reference. requestLaunch decides whether to create, reuse,
 * reject or replace that request. Creating, updating and replacing need a ChangeScope, while
 * lookups do not.
 */
package com.jetbrains.toolbox.platform.tools.entities.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

class ToolLaunchRequestEntity(
  override val eid: Int,
) : Entity {
  val toolInfo: ToolInfoEntity by toolInfoAttr

  val status: Status by statusAttr

  context(scope: ChangeScope)
  fun updateStatus(status: Status) {
    scope.set(this, statusAttr, status)
  }

  companion object : EntityType<ToolLaunchRequestEntity>(ToolLaunchRequestEntity::class, ::ToolLaunchRequestEntity) {
    /**
     * UNIQUE means a tool can be referenced by at most one request, which lets findByToolInfo
     * return a single entity.
     */
    private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    private val statusAttr = requiredTransient<Status>("status")

    context(scope: ChangeScope)
    fun new(toolInfo: ToolInfoEntity, status: Status): ToolLaunchRequestEntity {
      return ToolLaunchRequestEntity.new {
        it[toolInfoAttr] = toolInfo
        it[statusAttr] = status
      }
    }

    fun findByToolInfo(toolInfo: ToolInfoEntity): ToolLaunchRequestEntity? {
      // Looks up the request whose toolInfo is this tool, giving null when none exists.
      return toolInfoAttr.entity(toolInfo)
    }

    /**
     * Returns the tool's single launch request. It creates one as LAUNCHING when none exists,
     * throws if the request is RUNNING or ERROR, and reuses a LAUNCHING one so repeated calls
     * create no duplicate.
     */
    context(scope: ChangeScope)
    fun requestLaunch(toolInfo: ToolInfoEntity): ToolLaunchRequestEntity {
      val existingRequest = findByToolInfo(toolInfo)
      return if (existingRequest == null) with(scope) { new(toolInfo, Status.LAUNCHING) }
      else {
        when (existingRequest.status) {
          Status.RUNNING,
          Status.ERROR
            -> error("${toolInfo.name} is already running (${existingRequest.status})")
          Status.LAUNCHING -> {
            // no-op
            existingRequest
          }

          Status.LAUNCH_FAILED -> {
            // recreate transient
            scope.delete(existingRequest)
            with(scope) { new(toolInfo, Status.LAUNCHING) }
          }
        }
      }
    }
  }

  enum class Status {
    LAUNCHING,
    RUNNING,
    ERROR,
    LAUNCH_FAILED
  }
}
