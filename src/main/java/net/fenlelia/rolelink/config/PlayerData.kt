package net.fenlelia.rolelink.config

import kotlinx.serialization.Serializable

/**
 * One link: the Discord user id and the Minecraft player's UUID string.
 */
@Serializable
data class PlayerData(val discordId: String, val uuid: String)
