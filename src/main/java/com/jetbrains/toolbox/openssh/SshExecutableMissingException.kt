/*
 * SSH failure whose fixed message reports that no OpenSSH client was found.
 */
package com.jetbrains.toolbox.openssh

class SshExecutableMissingException : SshException("Failed to find OpenSSH client executable")
