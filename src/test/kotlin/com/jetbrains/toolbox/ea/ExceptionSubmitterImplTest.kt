package com.jetbrains.toolbox.ea

import com.jetbrains.app.observability.diogen.ExceptionData
import com.jetbrains.toolbox.BuildMetadata
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadSession
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

/** Reports that can't reach the server are given up one by one, so the reporter keeps going. */
class ExceptionSubmitterImplTest {
  @Test
  fun `a report the server can't be reached for gives no incident number`() = runBlocking {
    // A port that was just free: nothing listens on it, so the connection is refused.
    val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    val session = object : DownloadSession by unused() {
      override val httpClient = OkHttpClient()
    }
    val downloads = object : DownloadManager by unused() {
      override suspend fun createSession() = session
    }
    val submitter = ExceptionSubmitterImpl(
      "device", downloads, EuaConfig("prefs", "registry", "eua.html", isEap = false),
      BuildMetadata("abc123", "2025-01-01T00:00:00Z"), "http://127.0.0.1:$port/trackerRpc/idea/createScr",
    )

    assertNull(submitter.submit(ExceptionData(IllegalStateException("boom"))))
  }
}

/** Stands in for the members this path never calls: a call fails. */
private inline fun <reified T : Any> unused(): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("${T::class.simpleName}.${method.name} is not on this path")
  } as T
