/*
 * Serializable bot settings; each default applies when its field is absent.
 */
package net.fenlelia.rolelink.config

import kotlinx.serialization.Serializable

@Serializable
data class BotData(
    val enable: Boolean = true,
    val status: String = "on server.example",
    val type: String = "PLAYING"
)
