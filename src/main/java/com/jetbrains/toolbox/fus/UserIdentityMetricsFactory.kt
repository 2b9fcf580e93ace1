/*
 * Zero-argument function object returning a new FusFieldDescriptions.UserIdentityMetrics on each
 * call.
 */
package com.jetbrains.toolbox.fus

internal object UserIdentityMetricsFactory : () -> FusFieldDescriptions.UserIdentityMetrics {
    override fun invoke(): FusFieldDescriptions.UserIdentityMetrics {
        return FusFieldDescriptions.UserIdentityMetrics()
    }
}
