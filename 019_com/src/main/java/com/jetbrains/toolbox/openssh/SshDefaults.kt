/*
 * Default local port range, 49152 to 65535, for dynamic SSH forwarding.
 */
package com.jetbrains.toolbox.openssh

import com.jetbrains.toolbox.platform.network.PortRange

object SshDefaults {
    val defaultDynamicForwardingPortRange = PortRange(49152, 65535)
}
