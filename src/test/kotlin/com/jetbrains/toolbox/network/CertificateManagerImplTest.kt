/*
 * Points the settings' keystore path at a file that holds plain text and gives it a password. It
 * builds CertificateManagerImpl with a separate cacerts path in the same temp folder. The test
 * passes only if currentContext returns a non-null context instead of throwing.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.settings.KeystoreSettings
import com.jetbrains.toolbox.settings.NetworkSettings
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlinx.coroutines.flow.MutableStateFlow
import okio.Path.Companion.toOkioPath

class CertificateManagerImplTest {
  private val root = Files.createTempDirectory("certificate-manager")

  @Test
  fun `a user keystore that cannot be read still leaves a trust context`() {
    val keystore = root.resolve("user.jks")
    // Plain text in the place of a keystore, so loading it as a keystore cannot succeed.
    Files.writeString(keystore, "not a keystore")
    val settingsManager = object : SettingsManager {
      override val settings = MutableStateFlow(
        SelfSettings(network = NetworkSettings(keystore = KeystoreSettings(keystore.toString(), "changeit")))
      )
      override var proxyPassword: String = ""
      override var apiKeyHeaderValue: String = ""
      // Applies transform to the current value and stores the result in the flow.
      override fun updateSettings(transform: (SelfSettings) -> SelfSettings) {
        settings.value = transform(settings.value)
      }
    }
    val manager = CertificateManagerImpl(settingsManager, root.resolve("cacerts").toOkioPath(), UntrustedCertificateHandlerImpl())

    assertNotNull(manager.currentContext())
  }
}
