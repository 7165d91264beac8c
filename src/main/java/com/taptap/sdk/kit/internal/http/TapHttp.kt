package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object TapHttp {
    /** The server address that the SDK's start hands in. */
    var baseUrl: String = ""

    /**
     * Posts [body] as JSON to [path] on a worker thread and hands the answer to [callback] on the
     * caller's context. The server answers {"success": true, "data": T} or
     * {"success": false, "data": {"code", "msg", "error"}}: the latter fails with ServerError, an
     * answer of neither shape with ParseDataError, a failed connection with TapTapException.
     */
    suspend fun <T> post(path: String, body: JsonObject, serializer: KSerializer<T>, callback: TapTapCallback<T>) {
        val result = try {
            withContext(Dispatchers.IO) { request(path, body, serializer) }
        } catch (e: TapTapException) {
            return callback.onFail(e)
        }
        callback.onSuccess(result)
    }

    private fun <T> request(path: String, body: JsonObject, serializer: KSerializer<T>): T {
        val (httpCode, text) = try {
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                connection.responseCode to (connection.errorStream ?: connection.inputStream).bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            throw TapTapException(e.message, e)
        }
        val error = try {
            val response = TapJson.json.parseToJsonElement(text).jsonObject
            val data = response.getValue("data")
            if (response.getValue("success").jsonPrimitive.boolean) {
                return TapJson.json.decodeFromJsonElement(serializer, data)
            }
            TapJson.json.decodeFromJsonElement(TapHttpException.ErrorInfo.serializer(), data)
        } catch (e: Exception) {
            throw TapHttpException.ParseDataError(httpCode, "unreadable answer: ${e.message}")
        }
        throw TapHttpException.ServerError(error)
    }
}
