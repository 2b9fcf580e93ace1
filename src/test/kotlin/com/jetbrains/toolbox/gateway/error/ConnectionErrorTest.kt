/*
 * Checks how ConnectionError.fromSshException maps ssh client failures. An executable that fails
 * its check becomes InaccessibleFile carrying that path. A missing executable becomes UnknownError
 * and keeps the exception's own message text.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.openssh.SshExecutableException
import com.jetbrains.toolbox.openssh.SshExecutableMissingException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class ConnectionErrorTest {
  @Test
  fun `an invalid ssh executable is an inaccessible file, other ssh failures keep their message`() {
    val invalid = assertIs<ConnectionError.InaccessibleFile>(ConnectionError.fromSshException(SshExecutableException("/usr/bin/false")))
    assertEquals("/usr/bin/false", invalid.path)
    val missing = assertIs<ConnectionError.UnknownError>(ConnectionError.fromSshException(SshExecutableMissingException()))
    assertEquals("Failed to find OpenSSH client executable", missing.message)
  }
}
