// Stand-in for the game's ranking server, which is not rebuilt here: a small HTTP server on a free
// loopback port that keeps users, tokens and games in memory and answers what the app's request
// classes (ai.developer.minesweeper.ranking.requests) send and read. The tests and the start
// command run it (TestApp), and point ApiEndpoints at it through "minesweeper.ranking.url".
package rankingserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID

class RankingServer {
    private class User(val password: String, var token: String)
    private class Stored(val user: String, val game: JsonObject)

    private val users = mutableMapOf<String, User>()
    private val games = mutableListOf<Stored>()
    private var server: HttpServer? = null
    private var port = 0

    val url get() = "http://127.0.0.1:$port/minesweeper"

    /** Starts listening; a restart keeps the port, so the app's setting stays right. */
    fun start(): RankingServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/minesweeper/") { exchange -> exchange.use { answer(it) } }
            start()
        }
        port = server!!.address.port
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (code, reply) = synchronized(this) {
            val caller = users.entries.find { it.value.token == exchange.requestHeaders.getFirst("Authorization") }?.key
            when {
                path.endsWith("/user/create_new_user") -> createUser(json(body))
                path.endsWith("/user/login") -> login(json(body))
                caller == null -> 401 to "{}"
                path.endsWith("/ranking/insert_game") && exchange.requestMethod == "POST" -> {
                    games.add(Stored(caller, json(body)))
                    200 to "{}"
                }
                path.endsWith("/ranking/get_games") -> page(caller, exchange.requestURI.query)
                path.endsWith("/ranking/delete_games") && exchange.requestMethod == "DELETE" -> {
                    games.removeAll { it.user == caller }
                    200 to "{}"
                }
                else -> 404 to "{}"
            }
        }
        val bytes = reply.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun json(body: String) = Gson().fromJson(body, JsonObject::class.java) ?: JsonObject()

    private fun token(user: User) = UUID.randomUUID().toString().also { user.token = it }

    private fun createUser(request: JsonObject): Pair<Int, String> {
        val name = request.get("username")?.asString ?: return 400 to "{}"
        if (users.containsKey(name)) return 419 to "{}"
        val user = User(request.get("password")?.asString ?: "", "")
        users[name] = user
        return 200 to Gson().toJson(mapOf("auth" to token(user)))
    }

    private fun login(request: JsonObject): Pair<Int, String> {
        val user = users[request.get("username")?.asString]
        if (user == null || user.password != request.get("password")?.asString) return 401 to "{}"
        return 200 to Gson().toJson(mapOf("auth" to token(user)))
    }

    /** 40 games a page, best points first; dates as yyyy-MM-dd, the caller's own marked. */
    private fun page(caller: String, query: String?): Pair<Int, String> {
        val page = query?.split("&")?.find { it.startsWith("page=") }?.substringAfter("=")?.toIntOrNull() ?: 0
        val list = games.sortedByDescending { it.game.get("points").asInt }.drop(page * 40).take(40).map { stored ->
            stored.game.deepCopy().apply {
                val day = Instant.ofEpochSecond(get("date").asLong).atZone(ZoneOffset.UTC).toLocalDate()
                addProperty("date", day.toString())
                addProperty("isFromUser", stored.user == caller)
            }
        }
        return 200 to Gson().toJson(mapOf("games" to list, "num" to games.size))
    }
}
