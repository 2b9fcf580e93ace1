/*
 * Holds an SSL socket factory together with a CustomTrustManager.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

private data class Context(val socketFactory: SSLSocketFactory, val trustManager: CustomTrustManager)
