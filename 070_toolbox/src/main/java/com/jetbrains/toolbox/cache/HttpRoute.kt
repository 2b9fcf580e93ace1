/*
 * Holds one handler's registration on the owner's HTTP server, builds URLs under it and can remove
 * that registration.
 */
package com.jetbrains.toolbox.cache

import com.sun.net.httpserver.HttpContext

internal class HttpRoute(
  private val owner: ServerFactory, private val prefix: String,
  private val handler: RequestHandler, private val registration: HttpContext
) {

  /**
   * Each part goes through a or b first, and any part that comes out empty is dropped before
   * joining, so no empty segment is added.
   */
  fun buildUrl(relativeUrl: String): String = listOf(prefix.a(*charArrayOf()), handler.contextPath.a(*charArrayOf()), relativeUrl.b(*charArrayOf()))
    .filter { it.isNotEmpty() }
    .joinToString("")

  fun unregister() {
    owner.serverHolder.address.removeContext(registration)
  }

  override fun toString(): String = "" + buildUrl("") + "" + handler.basePath + ""
}
