/*
 * Brings a linked player's Discord roles and LuckPerms permission nodes into line each time they
 * finish connecting to a backend server. Two config maps drive it: minecraftRoles maps a
 * permission to a Discord role ID, and discordRoles maps a role ID to a node. Each direction first
 * collects the needed changes into lists. The Discord changes go out as one request, then the node
 * removals and additions are applied through LuckPerms. The player gets the configured message
 * when anything was added, but not when changes were only removals.
 */
package net.fenlelia.rolelink.events

import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.player.ServerPostConnectEvent
import net.fenlelia.rolelink.Log
import net.fenlelia.rolelink.Main
import net.fenlelia.rolelink.config.ConfigManager
import net.dv8tion.jda.api.entities.Role
import net.kyori.adventure.text.minimessage.MiniMessage
import net.luckperms.api.LuckPermsProvider
import net.luckperms.api.node.Node

class JoinEvent {
    @Subscribe
    fun onServerPostConnectEvent(e: ServerPostConnectEvent) {
        val player = e.player
        val mm = MiniMessage.miniMessage()

        val main = Main.instance

        val playerList = ConfigManager.players.playerList

        // Players without an entry in the stored list are skipped with no changes in either
        // direction.
        if (playerList.containsKey(player.uniqueId.toString())) {
            val jda = main.jda
            // The configured guild ID is parsed as a Long; if JDA has no such guild, the non-null
            // assertion throws here.
            val guild = jda.getGuildById(ConfigManager.settings.guildId.toLong())!!
            val data = playerList[player.uniqueId.toString()]


            // If the linked Discord account isn't a member the guild returns, nothing is synced.
            val member = guild.getMemberById(data!!.discordId.toString()) ?: return

            val mcRoles = ConfigManager.settings.minecraftRoles // mc -> dc
            val dcRoles = ConfigManager.settings.discordRoles // dc -> mc

            var minecraftRolesToAdd: MutableList<String> = mutableListOf()
            var minecraftRolesToRemove: MutableList<String> = mutableListOf()
            var discordRolesToAdd: MutableList<Role?> = mutableListOf()
            var discordRolesToRemove: MutableList<Role?> = mutableListOf()

            // Add discord roles based on perms
            if (!mcRoles.isNullOrEmpty()) {
                for ((key, value) in mcRoles) {
                    // Role IDs the guild can't resolve are skipped, so their permission causes
                    // neither an addition nor a removal.
                    val discordRole = guild.getRoleById(value.toString()) ?: continue


                    // For example, with {"vip": 123}: a player who has the vip permission but
                    // lacks role 123 gets it, and a player who holds 123 without the permission
                    // loses it.
                    if (player.hasPermission(key)) {
                        if (!member.roles.contains(discordRole)) {
                            discordRolesToAdd.add(discordRole)
                        }
                    } else {
                        if (member.roles.contains(discordRole)) {
                            discordRolesToRemove.add(discordRole)
                        }
                    }
                }
            }

            // All Discord changes go out in one request, sent only when something changes; the
            // result isn't waited on, and a refusal is logged.
            if (discordRolesToAdd.isNotEmpty() || discordRolesToRemove.isNotEmpty()) {
                val action = guild.modifyMemberRoles(member, discordRolesToAdd, discordRolesToRemove)
                action.queue({
                }, {
                    Log.error("Role Error: " + it.message)
                })
            }

            // Check perms based on discord role
            if (dcRoles.isNotEmpty()) {
                for ((key, value) in dcRoles) {
                    // Unresolvable role IDs are skipped here too, so their node is never queued
                    // for addition.
                    val discordRole = guild.getRoleById(key.toString()) ?: continue

                    if (member.roles.contains(discordRole)) {
                        // has discord role
                        if (!player.hasPermission(value)) {
                            // But does not have permission
                            minecraftRolesToAdd.add(value)
                        }
                    } else {
                        // A node that a role the member holds also maps to is kept.
                        if(dcRoles.none { (id, node) -> node == value && guild.getRoleById(id) in member.roles }) {
                            minecraftRolesToRemove.add(value)
                        }
                    }
                }
            }

            // Removals run before additions; if two roles share a node and the member has only one,
            // the node is never queued for removal, so it ends up granted.
            for (mcRole in minecraftRolesToRemove) {
                // Users are looked up by username rather than UUID.
                removePermissionToUser(player.username, mcRole)
            }

            for (mcRole in minecraftRolesToAdd) {
                addPermissionToUser(player.username, mcRole)
            }

            // Only additions trigger the message.
            if (minecraftRolesToAdd.isNotEmpty() || discordRolesToAdd.isNotEmpty()) {
                player.sendMessage(mm.deserialize(ConfigManager.messages.updateRoles))
            }
        }
    }

    /**
     * Builds a plain node from the permission string, removes it from the user's own data and
     * saves. If LuckPerms returns no loaded user for the name, it does nothing, and each call
     * saves separately.
     */
    private fun removePermissionToUser(username: String, permission: String) {
        val perms = LuckPermsProvider.get()
        val user = perms.userManager.getUser(username)

        if (user != null) {
            val permissionNode = Node.builder(permission).build()

            user.data().remove(permissionNode)
            perms.userManager.saveUser(user)
        }
    }

    /**
     * Adds the node to the user's own data in the same way as the removal; a user that isn't
     * loaded is skipped silently.
     */
    private fun addPermissionToUser(username: String, permission: String) {
        val perms = LuckPermsProvider.get()
        val user = perms.userManager.getUser(username)
        if (user != null) {
            val permissionNode = Node.builder(permission).build()

            user.data().add(permissionNode)
            perms.userManager.saveUser(user)
        }
    }
}
