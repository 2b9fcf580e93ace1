package com.jetbrains.toolbox.accounts

internal class UpdateAccountLambda(private val id: String) {
    public operator fun invoke(it: Account): Boolean = it.id == id
}
