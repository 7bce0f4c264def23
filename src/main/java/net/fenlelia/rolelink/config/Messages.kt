/*
 * Holds every user-facing text template in one serializable value, split between Minecraft chat
 * strings written with angle-bracket color tags and Discord strings written in Discord markdown
 * such as headings, quotes and subtext. Curly-brace tokens like {player_name},
 * {discord_server_name}, {discord_tag} and {cooldown} stay as literal text here and must be
 * replaced by whatever code reads these fields. The two-minute reply limit appears only as wording
 * inside verifyRequest, tooLongDiscord and tooLongMC, so changing the actual timeout elsewhere
 * needs these texts edited to match.
 */
package net.fenlelia.rolelink.config

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization treats each key as optional when
 * decoding, so a config that leaves a message out keeps the default text instead of failing.
 */
@Serializable
data class Messages(
    val verifyRequest: String = "# <a:clock:1256597925342220340> Account Link Request \n> **Hey! A user with the minecraft name `{player_name}` has made a request to verify their account and receive a special rank in the {discord_server_name} server.**\n-# Did you make this request? Reply with `Yes` or `No`. You have 2 minutes to reply.",
    val error: String = "‰ <color:#ff96aa>An error occurred. Please report to the Administrators about the issue.</color>",
    val playerOnly: String = "<gray> This command is only for Players. It can't be run in console. </gray>",
    val noPermission: String = "<red>You don't have permission to run this command!</red>",
    val invalidGuild: String = "<gray>Your supplied server id is invalid. Please update it as soon as possible.</gray>",
    val verified: String = "<color:#ff7e75>You are nicely connected to a Discord account.</color>",
    val botDMSend: String = "\n<color:#fffead>The Bot has sended a message to you Discord Account!</color>\n",
    val verifiedMinecraft: String = "<color:#9cff96>ċ &aYour account has been verified with the discord user: <color:#ffe8f5>{discord_tag}</color></color>",
    val verifiedDiscord: String = "# <:accept:1256601169070133318> Account Linked \n> **Your account has been verified with the minecraft user: ``{player_name}``**",
    val deniedDiscord: String = "# <:closed:1258474164717617152> Connections Failed \n> **Oh ok! Seems that you don't want to verify yourself or that someone has made a request to your account. Cancelling request!**",
    val deniedMinecraft: String = "‰ <color:#ff94a8>Failed to verify you with: <color:#ffe5b8>{discord_tag}</color>. User denied the request.</color>",
    val tooLongDiscord: String = "> <:closed:1258474164717617152> **Uh oh! You took longer than 2 minutes to reply. To verify yourself you have to run the command in the server again.**",
    val tooLongMC: String = "‰ <color:#ff9eae>Uh oh! You took longer than 2 minutes to verify. To verify yourself you have to run the command again.</color>",
    val noLink: String = "‰ <color:#ff9eae>You are not synced to be unsynced!</color>",
    val unlinkSuccess: String = "ċ <color:#bdffe7>Your account has been unsynced successfully!</color>",
    val updateRoles: String = "<white>\u204c</white> <color:#aa907c>Updated your roles in discord successfully!</color>",
    val onCooldown: String = "<color:#ffe5b8>Please wait {cooldown} seconds</color>",
    val linkHelpMessage: String = "<gray>Please use /link <username></gray>"
)
