/*
 * Applies the captured graphics API to the internal part of SelfSettings, for use as an
 * updateModel update.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.settings.SelfSettings

internal class InternalSectionGraphicsApiSetter(private val selectedApi: GraphicsApi) : (SelfSettings) -> Unit {
	override fun invoke(settings: SelfSettings) {
		settings.internal.graphicsApi = selectedApi
	}

}
