/*
 * Error for failed dynamic port forwarding, carrying the affected port range.
 */
package com.jetbrains.toolbox.openssh

import com.jetbrains.toolbox.common.PortRange

class SshDynamicPortForwardingError(message: String, val portRange: PortRange) :
  SshException(message)
