/*
 * Unlinks the calling player's Minecraft account from its Discord member. The command handler
 * first checks that the sender is a player holding rolelink.unsync. Then unsync reads the link
 * from ConfigManager.players, collects the configured Discord roles and LuckPerms permissions the
 * member currently holds, and starts removing them. Finally the link is deleted and saved, the
 * configured removal command runs as console, and the player gets the success message.
 */
package net.fenlelia.rolelink.commands

import com.velocitypowered.api.proxy.Player
import dev.jorel.commandapi.CommandTree
import net.fenlelia.rolelink.Log
import net.fenlelia.rolelink.Main
import net.fenlelia.rolelink.config.ConfigManager
import net.dv8tion.jda.api.entities.Guild
import net.dv8tion.jda.api.entities.Member
import net.dv8tion.jda.api.entities.Role
import net.kyori.adventure.text.minimessage.MiniMessage
import net.luckperms.api.LuckPermsProvider
import net.luckperms.api.node.Node

class UnSyncCommand(
    private val commandName: String
) {
    private val mm: MiniMessage = MiniMessage.miniMessage()
    private val main: Main = Main.instance

    /**
     * Constructing the class registers the command at once, and each failed sender check returns
     * early with a configured message.
     */
    val command = CommandTree(commandName).apply {
        executes({ sender, args ->
            if (sender !is Player) {
                sender.sendMessage(mm.deserialize(ConfigManager.messages.playerOnly))
                return@executes
            }

            if (!sender.hasPermission("rolelink.unsync")) {
                sender.sendMessage(mm.deserialize(ConfigManager.messages.error))
                return@executes
            }

            unsync(sender)
        })
    }.register()

    private fun unsync(player: Player) {
        val uuidPath = player.uniqueId.toString()
        if (ConfigManager.players.playerList[uuidPath] == null) {
            player.sendMessage(mm.deserialize(ConfigManager.messages.noLink))
            return
        }
        // Requires the configured guild to be loaded and the linked member to be found; otherwise
        // the non-null assertions throw before anything is changed.
        val guild: Guild = main.jda.getGuildById(ConfigManager.settings.guildId)!!
        val member: Member = guild.getMemberById(ConfigManager.players.playerList[player.uniqueId.toString()]!!.discordId)!!
        // minecraftRoles values are Discord role ids; discordRoles maps a Discord role id to a LuckPerms permission
        val roles: MutableMap<String, String> = ConfigManager.settings.minecraftRoles
        val lpRoles: MutableMap<String, String> = ConfigManager.settings.discordRoles

        val rolesToRemove: MutableList<Role> = ArrayList()
        val permsToRemove: MutableList<String> = ArrayList()
        if (roles.isNotEmpty()) {
            // Collects each role whose id is a value in minecraftRoles and that the member holds,
            // skipping ids with no matching guild role. For example, an entry "vip" to "123"
            // removes role 123 only if the member has it.
            for (lpRole in roles.entries) {
                val role = guild.getRoleById(lpRole.value!!.toString())
                if (role != null && member.roles.contains(role)) {
                    rolesToRemove.add(role)
                }
            }
        }

        if (lpRoles.isNotEmpty()) {
            for (lpRole in lpRoles.entries) {
                // Reads member.roles before any removal is queued, so a role removed above still
                // causes its mapped permission to be removed here.
                val role = guild.getRoleById(lpRole.key!!.toString())
                if (role != null && member.roles.contains(role)) {
                    permsToRemove.add(lpRole.value!!.toString())
                }
            }
        }
        if (rolesToRemove.isNotEmpty()) {
            // Adds nothing and removes the collected roles. The call is queued without waiting;
            // its result is discarded and its errors are logged.
            val action = guild.modifyMemberRoles(member, emptyList(), rolesToRemove)
            action.queue(
                { success: Void? ->  },
                { throwable -> Log.error("Role Error: " + throwable.message) }
            )
        }
        if (permsToRemove.isNotEmpty()) {
            for (perm in permsToRemove) {
                removePermissionToUser(player.username, perm)
            }
        }
        // The link is deleted and saved right after the role change is queued, without waiting for
        // its result.
        ConfigManager.players.playerList.remove(player.uniqueId.toString())
        ConfigManager.save()

            // Every {player} in the configured command is replaced with the username, and the
            // command runs asynchronously as the console.
            main.server.commandManager.executeAsync(
                main.server.consoleCommandSource,
                ConfigManager.settings.removeRewardCommand.replace("{player}", player.username)
            )

        player.sendMessage(mm.deserialize(ConfigManager.messages.unlinkSuccess))
    }

    private fun removePermissionToUser(player_name: String, permission: String) {
        val luckperms = LuckPermsProvider.get()
        // getUser finds only users LuckPerms has loaded; when it returns null, the permission is
        // left in place.
        val user = luckperms.userManager.getUser(player_name)
        if (user != null) {
            val permissionNode: Node = Node.builder(permission).build()
            user.data().remove(permissionNode)
            luckperms.userManager.saveUser(user)
        }
    }
}
