/*
 * Builds the Koin module for the learning UI: a catalog filter entity type, renderers for the
 * "learn" screen, catalog and course screens, a navigation handler, three course actions and a
 * background worker. Definitions resolve their dependencies with get() when Koin first creates
 * them.
 */
package com.jetbrains.toolbox.feature.academy.ui

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.feature.academy.ui.actions.AcademyActions
import com.jetbrains.toolbox.feature.academy.ui.actions.impl.copyCourseLink
import com.jetbrains.toolbox.feature.academy.ui.actions.impl.removeFromMyCourses
import com.jetbrains.toolbox.feature.academy.ui.actions.impl.showInFileManager
import com.jetbrains.toolbox.feature.academy.ui.data.CatalogFilterEntity
import com.jetbrains.toolbox.platform.actions.action
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.platform.navigation.navigation
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.koin.renderer
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.bind
import org.koin.dsl.module

val academyUiModule: Module = module {
	// The qualifier is built from the companion object's class, and the companion itself is
	// supplied as the entity type.
	single<EntityType<*>>(TypeQualifier(CatalogFilterEntity.Companion::class)) { CatalogFilterEntity }

	renderer("learn") { WelcomeScreenRenderer(get(), get()) }

	// The qualifier is the screen class's fully qualified name, and bind also registers the same
	// single instance under UiRenderer.
	single<UiRenderer<*>>(named(CourseCatalogScreen::class.java.name)) {
		CourseCatalogScreenRenderer(get(), get())
	} bind UiRenderer::class
	single<UiRenderer<*>>(named(CourseEntity::class.java.name)) {
		CourseScreenRenderer(get(), get(), get())
	} bind UiRenderer::class

	navigation("learn") {
		AcademyNavigationHandler(get(), get())
	}

	action(AcademyActions.CopyCourseLink) { copyCourseLink(get()) }
	action(AcademyActions.ShowInFileManager) { showInFileManager(get()) }
	action(AcademyActions.RemoveFromMyCourses) { removeFromMyCourses(get()) }

	// The worker runs three setup calls in order, passing its own scope as this to each.
	worker("academyUiCoroutines") {
		initLearnUi(this, get())
		registerLearnOnboardingAction(this, get())
		initLanguageIcons(this)
	}
}
