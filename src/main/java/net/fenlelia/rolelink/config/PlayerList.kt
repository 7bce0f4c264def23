/*
 * Serializable holder for PlayerData keyed by string; JoinEvent looks entries up by player UUID.
 */
package net.fenlelia.rolelink.config

import kotlinx.serialization.Serializable

@Serializable
data class PlayerList ( val playerList: MutableMap<String, PlayerData> = mutableMapOf())
