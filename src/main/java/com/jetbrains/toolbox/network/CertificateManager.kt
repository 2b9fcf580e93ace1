/*
 * Contract for the current certificate context, a change signal, and loading enterprise
 * certificates from machine configuration.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import kotlinx.coroutines.flow.SharedFlow

interface CertificateManager {

    fun currentContext(): CertificateManagerContext?

    val certificatesChanged: SharedFlow<Unit>

    suspend fun addEnterpriseCertificates(tbeMachineConfig: TbeMachineConfig?)
}
