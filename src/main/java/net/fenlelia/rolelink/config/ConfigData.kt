/*
 * Holds the bot's settings as a kotlinx.serialization data class that a config file can be decoded
 * into; every field except commandsData has a default, so commandsData must be present in the
 * input.
 */
package net.fenlelia.rolelink.config

import kotlinx.serialization.Serializable

/**
 * The two role maps start empty and mutable, so entries can be added after loading; the two reward
 * commands set and unset the same permission for the {player} token.
 */
@Serializable
data class ConfigData(
    val botToken: String? = null,
    val botSettings: BotData = BotData(),
    val guildId: String = "1084507325450162247",
    val minecraftRoles: MutableMap<String, String> = mutableMapOf(),
    val discordRoles: MutableMap<String, String> = mutableMapOf(),
    val rewardCommand: String = "lpv user {player} permission set cosmetics.discord_bag",
    val removeRewardCommand: String = "lpv user {player} permission unset cosmetics.discord_bag",
    val commandsData: Commands,
    // Where the bot finds Discord's REST API and gateway; null means Discord itself.
    val discordApiUrl: String? = null,
    val discordGatewayUrl: String? = null,
)
