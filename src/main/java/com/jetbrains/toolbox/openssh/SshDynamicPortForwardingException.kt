/*
 * A dynamic-forwarding SSH failure that also gives handlers the related port range.
 */
package com.jetbrains.toolbox.openssh

import com.jetbrains.toolbox.platform.network.PortRange

class SshDynamicPortForwardingException(message: String, val portRange: PortRange) : SshException(message)
