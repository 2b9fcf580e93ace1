/*
 * Authorizes a Ktor call by passing only the bearer token string to
 * BuiltinMcpServerAuth.authorize.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.BearerTokenCredential

private suspend fun authorizeBearerToken(call: ApplicationCall, credential: BearerTokenCredential) = BuiltinMcpServerAuth.authorize(credential.token)
