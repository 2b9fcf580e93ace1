package compose.views

internal object KitchenSinkControls8Lambda12 : Function1<String, Unit> {

    override fun invoke(value: String) {
        // no-op
    }
}
