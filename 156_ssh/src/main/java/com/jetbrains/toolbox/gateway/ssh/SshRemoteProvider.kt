package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader

/**
 * The SSH provider. Only its logo is here so far: the built-in plugin list (BuiltinPlugins) shows it.
 */
class SshRemoteProvider {
  companion object {
    val sshLogo = jvmResourceReader().image("ssh-logo.svg")
  }
}
