/*
 * Pairs one set of credentials with an account in a single value.
 */
package com.torritix.play.core.model

data class Session(val credentials: Credentials, val account: Account)
