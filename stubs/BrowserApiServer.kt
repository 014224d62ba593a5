/*
 * Stand-in for the vendor's browser API (login.php, sync_push.php, sync_pull.php and logout.php
 * under BuildConfig.BROWSER_BASE_URL), which can't be had here. An HTTP server on 127.0.0.1 with
 * the accounts given to it at start; tokens and the pushed sync objects are kept in memory.
 * Tests start it in-process; the README says how to start it alone.
 */
package de.norrono.schattennetzbrowser.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class BrowserApiServer(private val accounts: List<Account>, port: Int = 0) {
    data class Account(val username: String, val password: String, val email: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val sessions = ConcurrentHashMap<String, Account>() // browser token -> account
    private val stored = ConcurrentHashMap<String, JSONObject>() // "username/category" -> pushed object
    val url get() = "http://127.0.0.1:${server.address.port}/api/browser/"

    init {
        route("login.php") { ex, _ ->
            val body = JSONObject(ex.requestBody.reader().readText())
            val login = body.optString("login")
            val account = accounts.firstOrNull { it.username == login || it.email == login }
            if (account == null || account.password != body.optString("password")) return@route 401 to error("Zugangsdaten falsch.")
            val browserToken = newToken()
            sessions[browserToken] = account
            200 to JSONObject().put("user", JSONObject().put("username", account.username).put("email", account.email))
                .put("mobile_token", newToken()).put("browser_token", browserToken)
        }
        route("sync_push.php") { ex, account ->
            val body = JSONObject(ex.requestBody.reader().readText())
            stored["${account!!.username}/${body.getString("category")}"] = body
            200 to JSONObject().put("success", true)
        }
        route("sync_pull.php") { ex, account ->
            val category = ex.requestURI.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }
                .firstOrNull { it[0] == "category" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }
            200 to JSONObject().put("data", stored["${account!!.username}/$category"] ?: JSONObject.NULL)
        }
        route("logout.php") { ex, _ ->
            sessions.remove(token(ex))
            200 to JSONObject().put("success", true)
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    /** Every path but login.php needs a known browser token and gets its account. */
    private fun route(path: String, handle: (HttpExchange, Account?) -> Pair<Int, JSONObject>) =
        server.createContext("/api/browser/$path") { ex ->
            val account = sessions[token(ex)]
            val (code, json) = if (path != "login.php" && account == null) 401 to error("Nicht angemeldet.") else handle(ex, account)
            val bytes = json.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }

    private fun token(ex: HttpExchange) =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ex.requestHeaders.getFirst("X-Auth-Token").orEmpty()

    private fun error(message: String) = JSONObject().put("error", message)

    private fun newToken() = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
}

/** Arguments: the port, then one account each as login:password:email. */
fun main(args: Array<String>) {
    val server = BrowserApiServer(args.drop(1).map { it.split(':', limit = 3).let { (u, p, e) -> BrowserApiServer.Account(u, p, e) } }, args[0].toInt()).start()
    println("Browser API stand-in at ${server.url}")
}
