/*
 * Links a player on the Velocity proxy to a member of one Discord guild and copies roles between
 * them. With a username argument, the command puts the player on a per-player cooldown and
 * direct-messages the member found by that name. A one-time listener then waits for that member's
 * reply in that channel. On "yes" it copies roles both ways through the configured maps, stores
 * and saves the link, and runs a reward console command. Without the argument it only sends a help
 * message.
 */
package net.fenlelia.rolelink.commands

import com.velocitypowered.api.proxy.Player
import com.velocitypowered.api.scheduler.ScheduledTask
import dev.jorel.commandapi.CommandTree
import dev.jorel.commandapi.arguments.StringArgument
import dev.jorel.commandapi.executors.CommandExecutor
import net.fenlelia.rolelink.Log
import net.fenlelia.rolelink.Main
import net.fenlelia.rolelink.config.ConfigManager
import net.fenlelia.rolelink.config.PlayerData
import net.dv8tion.jda.api.entities.Role
import net.dv8tion.jda.api.events.message.MessageReceivedEvent
import net.kyori.adventure.text.minimessage.MiniMessage
import net.luckperms.api.LuckPermsProvider
import net.luckperms.api.node.Node
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

class SyncCommand(private val commandName: String) {
    private val mm = MiniMessage.miniMessage()
    private val main: Main = Main.instance
    /**
     * Holds the seconds left for each player UUID. A present key means the player is on cooldown,
     * and the repeating task below removes the key.
     */
    private val cooldown = ConcurrentHashMap<UUID, Int>()

    /**
     * The tree is built and registered when the class is constructed. The branch with the required
     * username argument does the linking, and the bare command falls through to the help executor.
     */
    val command = CommandTree(commandName).then(StringArgument("username").setOptional(false).also { argument ->
        argument.executes(CommandExecutor { commandSource, commandArguments ->
            if (commandSource !is Player) {
                return@CommandExecutor commandSource.sendMessage(mm.deserialize(ConfigManager.messages.playerOnly))
            }

            val uuid = commandSource.uniqueId
            // The cooldown is set before the permission and already-linked checks, so even an
            // attempt rejected later still starts it and schedules its countdown task.
            if (cooldown.containsKey(uuid)) {
                return@CommandExecutor commandSource.sendMessage(mm.deserialize(ConfigManager.messages.onCooldown.replace("{cooldown}", "${cooldown[uuid]}")))
            } else {
                cooldown[uuid] = ConfigManager.settings.commandsData.cooldown
            }

            // Counts the cooldown down once per second and clears it when it runs out
            Main.instance.server.scheduler.buildTask(Main.instance, Consumer { task: ScheduledTask ->
                val timeLeft = cooldown[uuid] ?: return@Consumer
                // For a cooldown of 3, successive runs move the value to 2, then 1, then 0, and
                // the run that reads 0 removes the entry and cancels the task.
                if (timeLeft <= 0) {
                    cooldown.remove(uuid)
                    task.cancel()
                } else {
                    cooldown[uuid] = timeLeft - 1
                }
            }).repeat(1L, TimeUnit.SECONDS).schedule()

            if (!commandSource.hasPermission("rolelink.use")) {
                return@CommandExecutor commandSource.sendMessage(mm.deserialize(ConfigManager.messages.noPermission))
            }

            val player = commandSource

            // Linked players are keyed by their UUID string, so a player who is already linked is
            // stopped before Discord is queried at all.
            if (ConfigManager.players.playerList.containsKey(player.uniqueId.toString())) {
                return@CommandExecutor commandSource.sendMessage(mm.deserialize(ConfigManager.messages.verified))
            }

            val guild = main.jda.getGuildById(ConfigManager.settings.guildId) ?: return@CommandExecutor commandSource.sendMessage(mm.deserialize(ConfigManager.messages.error))

            // The lookup ignores case and takes the first match. With no match, indexing the empty
            // list throws, and the catch turns that into the generic error message.
            val member = try {
                guild.getMembersByName("${commandArguments.get(0)}", true)[0]
            } catch (e: Exception) {
                return@CommandExecutor commandSource.sendMessage(mm.deserialize(ConfigManager.messages.error))
            }

            // Everything inside this callback runs later on the Discord side, after the command
            // has returned. If the channel cannot be opened, the player is sent nothing.
            member.user.openPrivateChannel().queue( { privateChannel ->
                commandSource.sendMessage(mm.deserialize(ConfigManager.messages.botDMSend))
                privateChannel.sendMessage(ConfigManager.messages.verifyRequest.replace("{player_name}", commandSource.username).replace("{discord_server_name}", guild.name)).queue()

                // Waits for the member's answer in the private channel
                main.jda.listenOnce(MessageReceivedEvent::class.java)
                    .filter { it.channel.idLong == privateChannel.idLong }
                    .filter { it.author.idLong == member.user.idLong }
                    .subscribe { event ->
                        val messageContent = event.message.contentRaw.lowercase()

                        // The reply is lowercased before comparing, so "YES" also counts, but text
                        // around the word does not.
                        if (messageContent == "yes") {
                            val minecraftRoles = ConfigManager.settings.minecraftRoles
                            val discordRoles = ConfigManager.settings.discordRoles

                            val discordRolesToAdd = mutableListOf<Role>()
                            val minecraftRolesToAdd = mutableListOf<String>()

                            if (minecraftRoles.isNotEmpty()) {
                                // Each entry maps a permission to a Discord role id. For example,
                                // a player holding group.vip mapped to role 123 gets role 123, as
                                // long as the guild has it. Ids the guild does not have are
                                // skipped.
                                minecraftRoles.forEach { (mcRole, dcRole) ->
                                    if (player.hasPermission(mcRole)) {
                                        val role = guild.getRoleById(dcRole.toString())
                                        if (role != null) discordRolesToAdd.add(role)
                                    }
                                }
                            }

                            if (discordRoles.isNotEmpty()) {
                                // Each entry maps a Discord role id to a permission node. An id
                                // not found in the guild gives null, which is never among the
                                // member's roles, so nothing is added for it.
                                discordRoles.forEach { (dcRole, mcRole) ->
                                    val role = guild.getRoleById(dcRole.toString())
                                    if (role in member.roles) minecraftRolesToAdd.add(mcRole)
                                }
                            }

                            if (discordRolesToAdd.isNotEmpty()) {
                                // Roles are only added, never removed. Failures are logged.
                                guild.modifyMemberRoles(member, discordRolesToAdd, listOf()).queue({}, { Log.error("Role Error: " + it.message) })
                            }

                            if (minecraftRolesToAdd.isNotEmpty()) {
                                minecraftRolesToAdd.forEach { addPermissionToUser(player.username, it) }
                            }

                            // The record keyed by the player's UUID stores the Discord user id,
                            // and saving it makes later runs stop at the already-linked check.
                            ConfigManager.players.playerList[player.uniqueId.toString()] = PlayerData(member.user.id.toString(), player.uniqueId.toString())
                            ConfigManager.save()
                            commandSource.sendMessage(mm.deserialize(ConfigManager.messages.verifiedMinecraft.replace("{discord_tag}", mm.escapeTags(member.user.name))))

                            val command = ConfigManager.settings.rewardCommand.replace("{player}", commandSource.username)
                            // The {player} placeholder is filled with the username and the command
                            // runs as the console without waiting. Only a successful completion is
                            // logged.
                            val future = Main.instance.server.commandManager.executeAsync(Main.instance.server.consoleCommandSource, command)

                            future.whenComplete { result, u ->
                                if (u == null) {
                                    main.logger.info("Successfully synced reward command")
                                }
                            }

                            privateChannel.sendMessage(ConfigManager.messages.verifiedDiscord.replace("{player_name}", commandSource.username)).queue()
                        } else if (messageContent == "no") {
                            event.channel.sendMessage(ConfigManager.messages.deniedDiscord).queue()
                            commandSource.sendMessage(mm.deserialize(ConfigManager.messages.deniedMinecraft.replace("{discord_tag}", mm.escapeTags(member.user.name))))
                        }
                    }

            }, { _ -> })
        })
    }).executes(CommandExecutor { commandSource, _ ->
        if (commandSource !is Player) {
            return@CommandExecutor commandSource.sendMessage(mm.deserialize(ConfigManager.messages.playerOnly))
        }
        val linkHelpMessage = ConfigManager.messages.linkHelpMessage
        commandSource.sendMessage(mm.deserialize(linkHelpMessage.replace("{player}", commandSource.username)))
    }).register()

    /**
     * Gets the LuckPerms user by username. If it returns null, no node is added. Otherwise it
     * builds a node for the permission, adds it to the user's data and saves the user.
     */
    private fun addPermissionToUser(username: String, permission: String) {
        val luckperms = LuckPermsProvider.get()
        val user = luckperms.userManager.getUser(username)
        if (user != null) {
            val permissionNode = Node.builder(permission).build()
            user.data().add(permissionNode)
            luckperms.userManager.saveUser(user)
        }
    }
}
