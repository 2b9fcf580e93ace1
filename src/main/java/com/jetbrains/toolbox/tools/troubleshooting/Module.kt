package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.tools.troubleshooting.entities.CrashReportEntity
import com.jetbrains.toolbox.tools.troubleshooting.entities.FreezeReportEntity
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

/**
 * Troubleshooting the tools: their crash and freeze reports (entities and dialogs), the
 * diagnostic data and log uploads, the report of a failed daemon, and the operations on tools
 * that the troubleshooting screens offer.
 */
val toolsTroubleshootingModule = module {
  single<EntityType<*>>(TypeQualifier(CrashReportEntity.Companion::class)) { CrashReportEntity }
  single<EntityType<*>>(TypeQualifier(FreezeReportEntity.Companion::class)) { FreezeReportEntity }
  single<EntityType<*>>(TypeQualifier(CrashReportDialogProperties.Companion::class)) { CrashReportDialogProperties }
  single<EntityType<*>>(TypeQualifier(FreezeReportDialogProperties.Companion::class)) { FreezeReportDialogProperties }

  single { UploadFileService(get(), get()) }
  single { DiagnosticDataService(get(), get(), get()) }
  single { DaemonFailureReportService(get(), get(), get(), get()) }
  single { ToolsOperationsService(get(), get(), get(), get()) }
  single { ProblemInfoService(get(), get(), get(), getOrNull(), getOrNull()) }
  single { YoutrackReportService(get()) }
  single<ToolsFreezesDetector> { ToolsFreezesDetectorImpl(get(), get(), get()) }
}
