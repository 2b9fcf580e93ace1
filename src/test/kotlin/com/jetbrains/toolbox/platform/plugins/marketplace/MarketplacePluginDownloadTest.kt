package com.jetbrains.toolbox.platform.plugins.marketplace

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.image.internal.ImageManager
import com.jetbrains.toolbox.platform.plugins.MarketplaceInstance
import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.IOException
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.io.path.deleteExisting
import kotlin.io.path.readBytes
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

/** A plugin release is fetched from the marketplace by its update id and saved as a zip file. */
class MarketplacePluginDownloadTest {
  private val zip = byteArrayOf(0x50, 0x4b, 3, 4, 1, 2, 3)
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/plugin/download") { exchange ->
      if (exchange.requestURI.query == "updateId=42") {
        exchange.sendResponseHeaders(200, zip.size.toLong())
        exchange.responseBody.use { it.write(zip) }
      } else {
        exchange.sendResponseHeaders(404, -1)
        exchange.close()
      }
    }
    start()
  }
  private val instance = MarketplaceInstance("TEST", "http://127.0.0.1:${server.address.port}/")
  private val imageManager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageManager::class.java)) { _, _, _ -> error("unused") } as ImageManager
  private val fetcher = MarketplacePluginFetcher(HttpClient(CIO), imageManager)

  @AfterTest
  fun stop() = server.stop(0)

  private fun update(id: String) = MarketplacePluginUpdate(id, PluginId("acme"), "7", 0, "1.0")

  @Test
  fun `the release zip is saved and its bytes counted`() = runBlocking {
    val progress = ActionProgress(0, notr("Installing"), cancelable = false)
    val file = fetcher.downloadPlugin(instance, update("42"), progress)
    assertContentEquals(zip, file.toNioPath().readBytes())
    assertEquals(zip.size.toLong(), progress.currentStep)
    file.toNioPath().deleteExisting()
  }

  @Test
  fun `a refused download throws`() {
    assertFailsWith<IOException> { runBlocking { fetcher.downloadPlugin(instance, update("9"), ActionProgress(0, notr("Installing"), cancelable = false)) } }
  }
}
