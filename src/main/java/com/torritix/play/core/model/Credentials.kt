/*
 * Groups a server, username and password into one value that kotlinx.serialization can encode.
 */
package com.torritix.play.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Credentials(
    val server: String,
    val username: String,
    val password: String,
)
