/*
 * Stand-in for the cloud host's bound login service (the middle layer that CloudLoginFragment
 * binds): a Handler behind a Messenger. It answers middle_layer_init with middle_layer_init_finish;
 * initialize with a receipt and an initialize_finish naming the newest version of the offered list
 * that it speaks (its own newest when none is shared); login_taptap with a receipt and, when it
 * accepts logins, a login_taptap_finish carrying a new code for the request's state. A run
 * registers [binder] for the bind of CloudLoginHandler.getIntent().
 */
package com.taptap.sdk.stubs

import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.UUID

class CloudHostStub(private val versions: List<String> = listOf("1.0"), private val acceptLogin: Boolean = true) {
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { message ->
        val request = Json.parseToJsonElement(message.data.getString("message")!!).jsonObject
        val id = request["message_id"]?.jsonPrimitive?.content
        val data = request["data"]?.jsonObject
        val answers = when (request.getValue("type").jsonPrimitive.content) {
            "middle_layer_init" -> listOf(answer("middle_layer_init_finish", JsonObject(emptyMap())))
            "initialize" -> {
                val offered = data!!.getValue("cpgn").jsonObject.getValue("sdk_version").jsonArray.map { it.jsonPrimitive.content }
                val version = offered.lastOrNull { it in versions } ?: versions.last()
                listOf(receipt(id, true), answer("initialize_finish", buildJsonObject { put("cgpn", buildJsonObject { put("version", version) }) }))
            }
            "login_taptap" -> listOf(receipt(id, acceptLogin)) + if (acceptLogin) {
                val state = data!!.getValue("state").jsonPrimitive.content
                listOf(answer("login_taptap_finish", buildJsonObject {
                    put("state", state)
                    put("code", UUID.randomUUID().toString())
                }))
            } else {
                emptyList()
            }
            else -> emptyList()
        }
        answers.forEach { answer ->
            message.replyTo.send(Message.obtain().apply { this.data = Bundle().apply { putString("message", answer.toString()) } })
        }
        true
    })

    val binder: IBinder get() = messenger.binder

    private fun receipt(id: String?, success: Boolean) = answer("message_result", buildJsonObject {
        put("id", id)
        put("success", success)
    })

    private fun answer(type: String, data: JsonObject) = buildJsonObject {
        put("type", type)
        put("message_id", UUID.randomUUID().toString())
        put("data", data)
    }
}
