/*
 * Starts the real WebserverImpl on a free local port with an EducationalWebserverExtension, then
 * sends GET /educationalInfo requests carrying an Origin header. An allowed origin must get status
 * 200 and its own value echoed in Access-Control-Allow-Origin. Its JSON body must hold the build
 * number and the port of the progress server passed in. Any other origin must get 403. The tool
 * manager and feed facade are throwing proxies, so this endpoint must answer without touching
 * them.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.webserver.WebserverImpl
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class EducationalInfoTest {
  @Test
  fun `a course page from an allowed origin reads the build and the progress port`() {
    val progress = object : BuiltInServer {
      override val address: InetAddress = InetAddress.getLoopbackAddress()
      // The port only has to come back in the response body as progressPort; nothing listens on
      // it.
      override val port = 40123
    }
    // Opening and closing a socket on port 0 yields a free port number for the web server to bind.
    val port = ServerSocket(0).use { it.localPort }
    val webserver = WebserverImpl(unused<ToolManager>(), unused<AvailableToolsFacade>(), UIGlobalState(), SimpleRateLimiter(), port, listOf(EducationalWebserverExtension(progress)))
    try {
      val client = HttpClient.newHttpClient()
      // Adds the Origin header only when origin is non-null; with null, the request carries no
      // Origin at all.
      fun get(origin: String?) = client.send(
        HttpRequest.newBuilder(URI("http://localhost:$port/educationalInfo")).apply { origin?.let { header("Origin", it) } }.build(),
        HttpResponse.BodyHandlers.ofString(),
      )

      val answer = get("https://academy.jetbrains.com")
      assertEquals(200, answer.statusCode())
      assertEquals("https://academy.jetbrains.com", answer.headers().firstValue("Access-Control-Allow-Origin").get())
      val info = Json.parseToJsonElement(answer.body()).jsonObject
      // The build field is compared as text with the value of Build.buildNumber.
      assertEquals(Build.buildNumber.value, info["build"]!!.jsonPrimitive.content)
      assertEquals(40123, info["progressPort"]!!.jsonPrimitive.int)
      // A page of any other origin is refused.
      assertEquals(403, get("https://example.org").statusCode())
    }
    finally {
      // Closes the server even when an assertion fails, which frees the port.
      webserver.close()
    }
  }
}

private inline fun <reified T : Any> unused(): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("${T::class.simpleName}.${method.name} is not on this path")
  } as T
