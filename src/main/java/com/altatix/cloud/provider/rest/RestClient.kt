package com.altatix.cloud.provider.rest

import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.provider.CallFailure
import java.io.IOException
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import kotlin.text.Charsets

/**
 * A tiny HTTP front for the REST cloud APIs.
 *
 * Resource paths passed to `get` / `postJson` / `postForm` go through the environment, which
 * turns them into the full request URI.
 */
class RestClient(private val environment: CloudEnvironment) {
    private val http: HttpClient =
        HttpClient
            .newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()

    /** GET a resource path with a bearer token. */
    fun get(
        url: String,
        token: String,
    ): RestAnswer =
        send(
            HttpRequest
                .newBuilder(environment.rest(url))
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .GET(),
        )

    /** POST a JSON body to a resource path with a bearer token. */
    fun postJson(
        url: String,
        body: String,
        token: String,
    ): RestAnswer =
        send(
            HttpRequest
                .newBuilder(environment.rest(url))
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)),
        )

    /** POST form parameters, URL-encoded, without a bearer token. */
    fun postForm(
        url: String,
        form: Map<String, String>,
    ): RestAnswer {
        val body = form.entries.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }
        return send(
            HttpRequest
                .newBuilder(environment.rest(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)),
        )
    }

    private fun send(request: HttpRequest.Builder): RestAnswer =
        try {
            val response =
                http.send(
                    request.timeout(Duration.ofSeconds(20)).build(),
                    HttpResponse.BodyHandlers.ofString(),
                )
            RestAnswer(response.statusCode(), response.body() ?: "")
        } catch (e: HttpTimeoutException) {
            throw CallFailure(504, "No answer within 20 s from ${request.build().uri().host}", e)
        } catch (e: IOException) {
            throw CallFailure(502, "Could not reach ${request.build().uri().host}: ${e.message}", e)
        }

    private fun enc(text: String): String = URLEncoder.encode(text, Charsets.UTF_8)
}
