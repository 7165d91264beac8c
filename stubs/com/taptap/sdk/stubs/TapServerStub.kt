/*
 * Stand-in for the SDK's servers, listening on 127.0.0.1 at the port given (0: any free one).
 * - The achievement server, a working replacement: POST /achievement/unlock and
 *   /achievement/increment ({client_id, client_token, achievement_id, steps}) count each client's
 *   steps against the definitions in stubs/achievements.json. An achievement is newly unlocked once,
 *   when its steps are reached (an unlock reaches them at once); the platinum one is unlocked
 *   together with the last normal one. A client token that is not the client's is answered with
 *   error "access_denied", an unknown id with error "not_found". GET /achievement/page lists them.
 * - Identity verification, a plain stand-in: POST /identity/verify ({name, id_card}) answers by one
 *   rule: an ID card number of 18 characters "pass"es, one of 15 (the old format) is "waiting" for
 *   a manual check, any other "fail"s.
 * - The web sign-in page, a plain stand-in: GET /login/authorize redirects to its redirect_uri with a
 *   new code and the state it was given.
 * Answers are {"success": true, "data": ...} or {"success": false, "data": {code, msg, error}}.
 */
package com.taptap.sdk.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID

class TapServerStub(port: Int = 0, definitions: File = File("stubs/achievements.json")) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val config = Json.parseToJsonElement(definitions.readText()).jsonObject
    private val clients = config.getValue("clients").jsonObject.mapValues { it.value.jsonPrimitive.content }
    private val achievements = config.getValue("achievements").jsonArray.map { it.jsonObject }
    private val platinum = achievements.single { it["platinum"]?.jsonPrimitive?.boolean == true }
    private val normal = achievements - platinum

    /** Steps reached, by client id and achievement id. */
    private val steps = HashMap<String, HashMap<String, Long>>()

    val address: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/achievement/unlock") { exchange -> answer(exchange) { achieve(it, null) } }
        server.createContext("/achievement/increment") { exchange -> answer(exchange) { achieve(it, it.getValue("steps").jsonPrimitive.int.toLong()) } }
        server.createContext("/achievement/page", ::page)
        server.createContext("/identity/verify") { exchange ->
            answer(exchange) {
                val state = when (it.text("id_card").length) {
                    18 -> "pass"
                    15 -> "waiting"
                    else -> "fail"
                }
                200 to success(buildJsonObject { put("verify_state", state) })
            }
        }
        server.createContext("/login/authorize") { exchange ->
            val query = query(exchange)
            val location = "${query["redirect_uri"]}?code=${UUID.randomUUID()}&state=${URLEncoder.encode(query["state"].orEmpty(), "UTF-8")}"
            exchange.responseHeaders.add("Location", location)
            exchange.sendResponseHeaders(302, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)

    @Synchronized
    private fun achieve(body: JsonObject, add: Long?): Pair<Int, JsonObject> {
        val clientId = body.text("client_id")
        if (clients[clientId] != body.text("client_token")) {
            return 403 to failure(403, "access_denied", "the client token is not the client's")
        }
        val achievement = normal.find { it.text("id") == body.text("achievement_id") }
            ?: return 404 to failure(404, "not_found", "no achievement ${body.text("achievement_id")}")
        val reached = steps.getOrPut(clientId) { HashMap() }
        val result = step(reached, achievement, add)
        val lastNormal = result.getValue("newly_unlocked").jsonPrimitive.boolean && normal.all { isUnlocked(reached, it) }
        return 200 to success(buildJsonObject {
            put("achievement", result)
            if (lastNormal) put("platinum_achievement", step(reached, platinum, null))
        })
    }

    /** Adds [add] steps, or all that are missing when it is null. */
    private fun step(reached: HashMap<String, Long>, achievement: JsonObject, add: Long?): JsonObject {
        val id = achievement.text("id")
        val wasUnlocked = isUnlocked(reached, achievement)
        val total = achievement.getValue("steps").jsonPrimitive.int.toLong()
        reached[id] = minOf(total, (reached[id] ?: 0) + (add ?: total))
        return buildJsonObject {
            put("id", id)
            put("name", achievement.text("name"))
            put("current_steps", reached[id])
            put("newly_unlocked", !wasUnlocked && isUnlocked(reached, achievement))
        }
    }

    private fun isUnlocked(reached: Map<String, Long>, achievement: JsonObject) =
        (reached[achievement.text("id")] ?: 0) >= achievement.getValue("steps").jsonPrimitive.int

    @Synchronized
    private fun page(exchange: HttpExchange) {
        val reached = steps[query(exchange)["client_id"]].orEmpty()
        val items = normal.joinToString("") {
            "<li>${it.text("name")}: ${reached[it.text("id")] ?: 0} / ${it.getValue("steps").jsonPrimitive.int}</li>"
        }
        send(exchange, 200, "<html><body><ul>$items</ul></body></html>", "text/html; charset=utf-8")
    }

    private fun answer(exchange: HttpExchange, handle: (JsonObject) -> Pair<Int, JsonObject>) {
        val (status, body) = handle(Json.parseToJsonElement(exchange.requestBody.reader().readText()).jsonObject)
        send(exchange, status, body.toString(), "application/json")
    }

    private fun send(exchange: HttpExchange, status: Int, text: String, type: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun success(data: JsonObject) = buildJsonObject {
        put("success", true)
        put("data", data)
    }

    private fun failure(code: Int, error: String, msg: String) = buildJsonObject {
        put("success", false)
        put("data", buildJsonObject {
            put("code", code)
            put("msg", msg)
            put("error", error)
        })
    }

    private fun JsonObject.text(key: String) = get(key)?.jsonPrimitive?.content.orEmpty()
}
