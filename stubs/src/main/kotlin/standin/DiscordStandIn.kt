// Stand-in for the Discord server (it can't be reached from here): one guild, served on loopback
// to the real JDA, REST through the JDK's HttpServer and the gateway through Java-WebSocket.
package standin

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong

class DiscordMember(val id: String, val name: String, @Volatile var roles: List<String>) {
    val user get() = obj("id" to id, "username" to name)
}

/** Reads its guild from JSON: token, restPort, gatewayPort (0 = any free port), bot, guild, roles, members. */
class DiscordStandIn(data: String) {
    private val json = Json.parseToJsonElement(data).jsonObject
    private val token = json.text("token")
    private val bot = DiscordMember(json["bot"]!!.text("id"), json["bot"]!!.text("username"), listOf())
    private val guildId = json["guild"]!!.text("id")
    private val roles = json["roles"]!!.jsonArray.associate { it.text("id") to it.text("name") }
    val members = json["members"]!!.jsonArray.map { m ->
        DiscordMember(m.text("id"), m.text("username"), m.jsonObject["roles"]!!.jsonArray.map { it.jsonPrimitive.content })
    }
    private val dmChannels = ConcurrentHashMap<String, String>()
    /** Each DM the bot sent: the member's name and the text. */
    val sent = CopyOnWriteArrayList<Pair<String, String>>()
    @Volatile var presence: String? = null
    /**
     * Ids start from Unix milliseconds shifted 22 bits, so the times JDA reads from them run
     * ahead; real snowflakes count from Discord's 2015 epoch.
     */
    private val ids = AtomicLong(System.currentTimeMillis() shl 22)
    private val sequence = AtomicLong()
    private val started = CountDownLatch(1)

    private val rest = HttpServer.create(InetSocketAddress("127.0.0.1", json["restPort"]!!.jsonPrimitive.int), 0)
    private val gateway = object : WebSocketServer(InetSocketAddress("127.0.0.1", json["gatewayPort"]!!.jsonPrimitive.int)) {
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) =
            conn.send(obj("op" to 10, "d" to obj("heartbeat_interval" to 41250)).toString())

        override fun onMessage(conn: WebSocket, message: String) {
            val payload = Json.parseToJsonElement(message).jsonObject
            when (payload["op"]!!.jsonPrimitive.int) {
                1 -> conn.send(obj("op" to 11).toString())
                // Identify gets READY and GUILD_CREATE whatever token it carries, whereas Discord
                // closes the gateway with code 4004 on a wrong token.
                2 -> {
                    dispatch("READY", obj("v" to 10, "user" to bot.user, "guilds" to listOf(obj("id" to guildId)),
                        "session_id" to "stand-in", "private_channels" to listOf<Any>()))
                    dispatch("GUILD_CREATE", guild())
                }
                3 -> {
                    val activity = (payload["d"]!!.jsonObject["activities"] as? JsonArray)?.firstOrNull()
                    presence = activity?.let { "${ACTIVITY_TYPES[it.jsonObject["type"]!!.jsonPrimitive.int]} ${it.text("name")}" }
                    println("presence: $presence")
                }
            }
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
        override fun onError(conn: WebSocket?, ex: Exception) = println("gateway: $ex")
        override fun onStart() = started.countDown()
    }

    val restPort get() = rest.address.port
    val gatewayPort get() = gateway.port

    init {
        rest.createContext("/api/v10/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/api/v10/").split("/")
            val body = exchange.requestBody.readBytes().decodeToString()
            val request = if (body.isBlank()) JsonObject(mapOf()) else Json.parseToJsonElement(body).jsonObject
            val method = exchange.requestMethod
            val (status, reply) = when {
                exchange.requestHeaders.getFirst("Authorization") != "Bot $token" -> 401 to obj("message" to "401: Unauthorized", "code" to 0)
                method == "GET" && path == listOf("users", "@me") -> 200 to bot.user
                method == "POST" && path == listOf("users", "@me", "channels") ->
                    200 to obj("id" to dmChannel(request.text("recipient_id")), "type" to 1)
                method == "POST" && path.size == 3 && path[0] == "channels" && path[2] == "messages" -> {
                    val member = members.first { dmChannels[it.id] == path[1] }
                    val content = request.text("content")
                    sent += member.name to content
                    println("bot -> ${member.name}: $content")
                    200 to message(path[1], bot, content)
                }
                method == "PATCH" && path.size == 4 && path[0] == "guilds" && path[2] == "members" -> {
                    setRoles(path[3], request["roles"]!!.jsonArray.map { it.jsonPrimitive.content })
                    // Answers 204 with no body and ignores the guild id in the path, whereas
                    // Discord returns 200 with the updated member.
                    204 to null
                }
                else -> 404 to obj("message" to "404: Not Found", "code" to 0)
            }
            val bytes = reply?.toString()?.toByteArray()
            exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
            bytes?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        rest.start()
        gateway.isReuseAddr = true
        gateway.start()
        started.await()
    }

    fun member(idOrName: String) = members.first { it.id == idOrName || it.name == idOrName }

    /** A member sends the bot a direct message. */
    fun dm(idOrName: String, text: String) {
        val member = member(idOrName)
        dispatch("MESSAGE_CREATE", message(dmChannel(member.id), member, text))
    }

    /** Replaces a member's roles, as a Discord admin or the bot does. */
    fun setRoles(idOrName: String, roleIds: List<String>) {
        val member = member(idOrName)
        member.roles = roleIds
        println("roles: ${member.name} -> ${roleIds.map { roles[it] ?: it }}")
        dispatch("GUILD_MEMBER_UPDATE", obj("guild_id" to guildId, "user" to member.user, "roles" to roleIds))
    }

    private fun dmChannel(userId: String) = dmChannels.getOrPut(userId) { ids.incrementAndGet().toString() }

    private fun message(channel: String, author: DiscordMember, content: String) = obj("id" to ids.incrementAndGet().toString(),
        "channel_id" to channel, "author" to author.user, "content" to content, "mentions" to listOf<Any>(),
        "mention_roles" to listOf<Any>(), "type" to 0)

    private fun guild(): JsonObject {
        val everyone = obj("id" to guildId, "name" to "@everyone", "position" to 0, "permissions" to "0", "color" to 0)
        val roleList = roles.entries.mapIndexed { i, (id, name) ->
            obj("id" to id, "name" to name, "position" to i + 1, "permissions" to "0", "color" to 0)
        }
        return obj("id" to guildId, "name" to json["guild"]!!.text("name"), "owner_id" to bot.id,
            "member_count" to members.size + 1, "afk_timeout" to 300, "roles" to listOf(everyone) + roleList,
            "members" to (members + bot).map { obj("user" to it.user, "roles" to it.roles) },
            "channels" to listOf<Any>(), "threads" to listOf<Any>(), "guild_scheduled_events" to listOf<Any>(),
            "emojis" to listOf<Any>(), "voice_states" to listOf<Any>())
    }

    /**
     * Every open gateway connection gets each event under one shared sequence; Discord keeps a
     * session's events and sequence to that session.
     */
    private fun dispatch(type: String, data: JsonObject): Unit =
        gateway.broadcast(obj("op" to 0, "t" to type, "s" to sequence.incrementAndGet(), "d" to data).toString())

    private companion object {
        val ACTIVITY_TYPES = listOf("PLAYING", "STREAMING", "LISTENING", "WATCHING", "CUSTOM_STATUS", "COMPETING")
    }
}

private fun JsonElement.text(key: String) = jsonObject[key]!!.jsonPrimitive.content

/** Builds a JSON object from Kotlin values: strings, numbers, booleans, lists, JSON and null. */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to json(v) })

private fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is List<*> -> JsonArray(value.map(::json))
    else -> error("not JSON: $value")
}
