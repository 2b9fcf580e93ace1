/*
 * Checks that PluginApiConnectionInfoPreprocessor copies a plugin's SSH connection info. Port 0
 * becomes null, so ssh picks the port; any other port is kept as it is.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PluginApiConnectionInfoPreprocessorTest {
  private fun info(port: Int) = object : SshConnectionInfo {
    override val host = "box"
    override val port = port
    override val userName = "dev"
    override val shouldUseSystemSshAgent = true
  }

  @Test
  fun `port 0 leaves the port to ssh, other fields are copied`() {
    val preprocessor = PluginApiConnectionInfoPreprocessor()
    val default = preprocessor.preprocess(info(0))
    assertNull(default.port)
    assertEquals("box", default.host)
    assertEquals("dev", default.userName)
    // The input has no such field; the preprocessor always sets false here, whatever the plugin
    // asks.
    assertEquals(false, default.shouldUseSystemConfiguration)
    assertEquals(true, default.shouldUseSystemSshAgent)
    assertEquals(2222, preprocessor.preprocess(info(2222)).port)
  }
}
