// Stand-in for the LuckPerms plug-in (only its API, net.luckperms:api, is a real package): users'
// permissions kept in memory, the API calls RoleLink makes, and the lpv command.
package standin

import com.velocitypowered.api.command.CommandSource
import com.velocitypowered.api.plugin.PluginContainer
import com.velocitypowered.api.proxy.ProxyServer
import net.kyori.adventure.text.Component
import net.luckperms.api.LuckPerms
import net.luckperms.api.LuckPermsProvider
import net.luckperms.api.model.data.DataMutateResult
import net.luckperms.api.model.data.NodeMap
import net.luckperms.api.model.user.User
import net.luckperms.api.model.user.UserManager
import net.luckperms.api.node.Node
import net.luckperms.api.node.NodeBuilder
import net.luckperms.api.node.NodeBuilderRegistry
import net.luckperms.api.node.ScopedNode
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

class LuckPermsStandIn(server: ProxyServer) : PluginContainer {
    private val users = ConcurrentHashMap<String, MutableSet<String>>()

    init {
        server.pluginManager.plugins["luckperms"] = this
        server.commandManager.register("lpv", ::command)
        val register = LuckPermsProvider::class.java.getDeclaredMethod("register", LuckPerms::class.java)
        register.isAccessible = true
        register.invoke(null, api())
    }

    /** Loads a user, as LuckPerms does when their player joins. */
    fun load(name: String): MutableSet<String> = users.getOrPut(name) { ConcurrentHashMap.newKeySet() }

    /**
     * Only the exact node counts, where LuckPerms would resolve wildcards and inherited groups.
     */
    fun has(name: String, permission: String) = users[name]?.contains(permission) == true

    fun change(name: String, permission: String, set: Boolean) {
        val permissions = load(name)
        if (if (set) permissions.add(permission) else permissions.remove(permission)) {
            println("luckperms: $name ${if (set) "+" else "-"} $permission")
        }
    }

    /** lpv user <name> permission set|unset <node> */
    private fun command(source: CommandSource, words: List<String>) {
        if (words.size != 5 || words[0] != "user" || words[2] != "permission" || words[3] !in listOf("set", "unset")) {
            return source.sendMessage(Component.text("Usage: lpv user <name> permission set|unset <node>"))
        }
        change(words[1], words[4], words[3] == "set")
    }

    private fun api(): LuckPerms = proxy { method, _ ->
        when (method) {
            "getUserManager" -> proxy<UserManager> { call, args ->
                if (call == "getUser") (args[0] as? String)?.takeIf { users.containsKey(it) }?.let(::user)
                else CompletableFuture.completedFuture(null)
            }
            "getNodeBuilderRegistry" -> proxy<NodeBuilderRegistry> { _, key ->
                proxy<NodeBuilder<*, *>> { _, _ -> proxy<ScopedNode<*, *>> { call, _ -> if (call == "getKey") key[0] else null } }
            }
            else -> null
        }
    }

    private fun user(name: String): User = proxy { _, _ ->
        proxy<NodeMap> { call, args ->
            change(name, (args[0] as Node).key, call == "add")
            // Always SUCCESS, even for a node already held or absent, where LuckPerms reports
            // FAIL_ALREADY_HAS or FAIL_LACKS.
            DataMutateResult.SUCCESS
        }
    }

    private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            answer(method.name, args ?: emptyArray())
        } as T
}
