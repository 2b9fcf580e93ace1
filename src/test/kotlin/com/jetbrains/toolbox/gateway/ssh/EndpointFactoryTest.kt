/*
 * Checks that EndpointFactory parses an ssh command line with combined short flags: in "-vp 2222",
 * p takes 2222 as the port.
 */
package com.jetbrains.toolbox.gateway.ssh

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class EndpointFactoryTest {
  @Test
  fun `combined flags take the port as ssh does`() {
    val result = EndpointFactory.create("ssh -vp 2222 user@host")
    val endpoint = assertIs<EndpointCreationResult.Success>(result, result.toString()).connectionInfo
    assertEquals("host", endpoint.host)
    assertEquals("user", endpoint.user)
    assertEquals(2222, endpoint.port)
  }
}
