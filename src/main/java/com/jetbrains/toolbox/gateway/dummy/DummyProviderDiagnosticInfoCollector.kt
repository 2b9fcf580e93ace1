/*
 * Writes diagnostic text files into the given logs folder. A provider-wide collection, where the
 * context has no environment id, gets a placeholder file plus the recorder's dropped messages. An
 * environment-specific collection gets only a file naming its id.
 */
package com.jetbrains.toolbox.gateway.dummy

import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticCollectionContext
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import java.nio.file.Path
import kotlin.io.path.writeText

class DummyProviderDiagnosticInfoCollector(
    private val recorder: DiagnosticFlightRecorder,
) : DiagnosticInfoCollector {
    override suspend fun collectAdditionalDiagnostics(logsRootFolder: Path, context: DiagnosticCollectionContext) {
        val environmentId = context.environmentId
        if (environmentId == null) {
            logsRootFolder.resolve("provider.txt").writeText("the whole provider")
            // Messages are written one per line, and an empty recorder produces an empty file.
            logsRootFolder.resolve("dropped-messages.txt").writeText(recorder.snapshot().joinToString("\n"))
        } else {
            logsRootFolder.resolve("environment.txt").writeText("environmentId=$environmentId")
        }
    }
}
