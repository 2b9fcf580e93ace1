/*
 * SSH failure for a path that isn't a usable OpenSSH client; the path is kept for callers.
 */
package com.jetbrains.toolbox.openssh

class SshExecutableException(val path: String) : SshException("The path '$path' doesn't point a valid OpenSSH client")
