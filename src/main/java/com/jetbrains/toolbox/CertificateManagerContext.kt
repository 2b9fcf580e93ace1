/*
 * Bundles an SSL socket factory and an X.509 trust manager into one value, compared by both.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

data class CertificateManagerContext(val socketFactory: SSLSocketFactory, val trustManager: X509TrustManager)
