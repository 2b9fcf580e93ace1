/*
 * Bundles an SSL socket factory together with a PinningTrustManager as one value.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

data class TlsConfig(val socketFactory: SSLSocketFactory, val config: PinningTrustManager)
