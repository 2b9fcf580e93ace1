/*
 * Wires the academy feature into Koin: two entity types, the learning center client, the course
 * project detector, and the services that present, open and reconfigure courses. It then starts a
 * worker that loads course data and collects detected course projects. Every dependency is pulled
 * with get from the same container, so the singles declared here resolve one another by type
 * whatever their order in the block. The worker's calls share those instances with any other
 * consumer.
 */
package com.jetbrains.toolbox.feature.academy.koin

import com.jetbrains.app.os.Os
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.educational.JetBrainsAcademyPluginInstaller
import com.jetbrains.toolbox.feature.academy.impl.openCourse.CourseOpenerImpl
import com.jetbrains.toolbox.feature.academy.impl.openCourse.CourseToolManager
import com.jetbrains.toolbox.feature.academy.impl.openCourse.CourseToolReconfiguratorFactory
import com.jetbrains.toolbox.feature.academy.impl.project.CourseLaunchMethodPresenterImpl
import com.jetbrains.toolbox.feature.academy.impl.project.CourseProjectOpenerImpl
import com.jetbrains.toolbox.feature.academy.openCourse.CourseOpener
import com.jetbrains.toolbox.feature.academy.project.CourseLaunchMethodPresenter
import com.jetbrains.toolbox.feature.academy.project.CourseProjectOpener
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.feature.academy.client.LearningCenterClient
import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.feature.academy.entity.CourseProjectEntity
import com.jetbrains.toolbox.feature.academy.impl.loadCourseData
import com.jetbrains.toolbox.feature.academy.impl.client.LearningCenterClientImpl
import com.jetbrains.toolbox.feature.academy.impl.project.collectDetectedCourseProjects
import com.jetbrains.toolbox.feature.academy.impl.project.CourseProjectDetector
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.settings.SettingsManager
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

/**
 * Koin builds each single lazily on its first lookup, so declaring this module creates nothing by
 * itself.
 */
val academyModule = module {
  // Entity types are registered as EntityType, qualified by their companion's class
  single<EntityType<*>>(qualifier = TypeQualifier(CourseEntity.Companion::class)) { CourseEntity }
  // A second EntityType<*> binding needs its own qualifier, or it would share a type key with the
  // one above and clash.
  single<EntityType<*>>(qualifier = TypeQualifier(CourseProjectEntity.Companion::class)) { CourseProjectEntity }
  // One client per container, built on the HttpClient the container already provides.
  single<LearningCenterClient> { LearningCenterClientImpl(get<HttpClient>()) }
  // Arguments are passed by name, and the detector receives the container's shared CoroutineScope
  // rather than a scope of its own.
  single {
    // A single, so the worker below and any other consumer share one detector instance.
    CourseProjectDetector(
      fileSystem = get<FileSystem>(),
      fileSystemWatcher = get<FileSystemWatcher>(),
      intellijDirectoriesPathResolver = get<IntellijDirectoriesPathResolver>(),
      projectRefreshTrigger = get<ProjectRefreshTrigger>(),
      toolManager = get<ToolManager>(),
      coroutineScope = get<CoroutineScope>(),
    )
  }

  // Bound to the CourseProjectOpener interface, so lookups by that type get this implementation,
  // which hands launching to SafeProjectLauncher.
  single<CourseProjectOpener> { CourseProjectOpenerImpl(get<SafeProjectLauncher>()) }
  // Also bound by interface; the presenter is built from the project manager, the tool manager and
  // the available tools facade.
  single<CourseLaunchMethodPresenter> {
    CourseLaunchMethodPresenterImpl(get<ProjectManager>(), get<ToolManager>(), get<AvailableToolsFacade>())
  }
  // Registered under its own class, which is how the CourseOpener single below finds it with
  // get<CourseToolManager>().
  single { CourseToolManager(get<ToolManager>(), get<AvailableToolsFacade>(), get<CoroutineScope>()) }
  single { CourseToolReconfiguratorFactory(get<JetBrainsAcademyPluginInstaller>(), get<ProcessLauncher>(), get<ToolUninstaller>()) }
  // The seven dependencies are positional, so their order must match the CourseOpenerImpl
  // constructor; two of them are the singles declared just above.
  single<CourseOpener> {
    CourseOpenerImpl(
      get<CourseToolManager>(), get<CourseToolReconfiguratorFactory>(), get<ToolManager>(), get<ToolLauncher>(),
      get<StatisticsManager>(), get<CoroutineScope>(), get<Os>(),
    )
  }

  // Inside the worker, this is the receiver that the two calls extend, and services come from
  // koinScope rather than from the module's get.
  worker("academyCoreCoroutines") {
    // Course data loading is invoked before project collection.
    this.loadCourseData(
      settingsManager = koinScope.get<SettingsManager>(),
      client = koinScope.get<LearningCenterClient>(),
    )
    // Receives the same SettingsManager single as the load step, plus the detector single declared
    // above.
    this.collectDetectedCourseProjects(
      settingsManager = koinScope.get<SettingsManager>(),
      detector = koinScope.get<CourseProjectDetector>(),
      projectManager = koinScope.get<ProjectManager>(),
    )
  }
}
