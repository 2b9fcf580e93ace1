/*
 * Records a configuration request for one McpClientApplication. The application reference is
 * unique, so at most one request exists per application, and currentRequest finds it by that
 * application. Deleting the application also deletes its request. new must run inside a
 * ChangeScope.
 */
package com.jetbrains.toolbox.feature.mcp.applications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity

class McpClientApplicationConfigurationRequest(override val eid: Int) : Entity {
  val application: McpClientApplication by applicationAttr

  companion object : EntityType<McpClientApplicationConfigurationRequest>(McpClientApplicationConfigurationRequest::class, ::McpClientApplicationConfigurationRequest) {
    private val applicationAttr = requiredRef<McpClientApplication>("application", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)

    context(_: ChangeScope)
    fun new(
      application: McpClientApplication,
    ): McpClientApplicationConfigurationRequest = new {
      it[applicationAttr] = application
    }

    fun currentRequest(application: McpClientApplication): McpClientApplicationConfigurationRequest? = entity(applicationAttr, application)
  }
}
