package com.jetbrains.toolbox.accounts

internal object AccountIdSelector : (JetBrainsAccount) -> CharSequence {
    override fun invoke(it: JetBrainsAccount): CharSequence = it.id

}
