package compose.components

import androidx.compose.ui.graphics.Color
import kotlin.math.abs

internal abstract class ColorPalette {
    abstract val gradients: Array<Pair<Color, Color>>

    // Picks a gradient by the seed's hash; without a seed the first one is used.
    fun gradient(seed: String? = null): Pair<Color, Color> {
        val index = if (seed == null) 0 else abs(seed.hashCode() % gradients.size)
        return gradients[index]
    }
}
