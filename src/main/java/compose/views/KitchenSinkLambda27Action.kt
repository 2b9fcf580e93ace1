package compose.views

@Suppress("unused")
internal object KitchenSinkLambda27Action : Function0<Unit> {
    override fun invoke() { /* no-op */ }
}
