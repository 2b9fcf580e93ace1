package com.jetbrains.toolbox.openssh.runner

/**
 * One ssh run, identified by [id] (the authentication session of its prompts); listeners may add
 * to the [environment] the process starts with.
 */
interface SshContext {
  val id: String
  var environment: Map<String, String>
}
