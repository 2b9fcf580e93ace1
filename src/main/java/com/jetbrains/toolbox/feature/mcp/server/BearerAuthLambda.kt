/*
 * Authorizes a bearer credential by passing its raw token string to BuiltinMcpServerAuth.authorize
 * and returning that result as is.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.BearerTokenCredential

class BearerAuthLambda {
  public suspend fun invoke(call: ApplicationCall, credential: BearerTokenCredential): Any? =
      BuiltinMcpServerAuth.authorize(credential.token)
}
