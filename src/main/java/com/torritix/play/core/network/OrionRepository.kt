/*
 * Signs users in, registers them, saves profiles, loads renewal plans and payment links, and reads
 * Xtream-style catalogues through one shared OkHttp client, turning JSON replies into Session,
 * Category, ContentItem and RenewalPlan models. E-mail logins and registration go through
 * customerCredentials, whose returned credentials are fed back into authenticate, which then calls
 * request to load the account. Catalogue methods reuse request with an action and query
 * parameters, and every network call runs on Dispatchers.IO. The private JSON helpers at the
 * bottom read fields that may arrive as numbers or strings and fall back to empty, zero or null
 * instead of throwing. Server and validation failures reach callers as IOException carrying a
 * user-facing message.
 */
package com.torritix.play.core.network

import com.torritix.play.core.model.Account
import com.torritix.play.core.model.Category
import com.torritix.play.core.model.ContentItem
import com.torritix.play.core.model.Credentials
import com.torritix.play.core.model.MediaKind
import com.torritix.play.core.model.RenewalPlan
import com.torritix.play.core.model.Session
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The default client allows 12 s to connect and 30 s per read, and follows redirects even between
 * http and https; every method shares it and its connection pool, which clearConnections empties.
 */
class OrionRepository(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
) {
    /**
     * ignoreUnknownKeys lets replies carry extra fields without failing decoding, and isLenient
     * tolerates loosely formatted JSON from the servers.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * A Session is returned only when user_info.auth reads as 1 and user_info.status equals
     * "Active" in any letter case; anything else throws IOException.
     */
    suspend fun authenticate(input: Credentials): Session {
        // E-mail logins are exchanged for Xtream credentials through the customer API first.
        if ("@" in input.username) {
            val credentials = customerCredentials(
                server = input.server,
                path = "login",
                payload = mapOf(
                    "email" to input.username.trim(),
                    "password" to input.password
                ),
                expectedCode = 200
            )
            return authenticate(credentials)
        }
        // Only the username is trimmed; the password is kept exactly as typed, spaces included.
        val credentials = input.copy(
            server = XtreamUrlFactory.normalizeServer(input.server),
            username = input.username.trim()
        )
        require(credentials.username.isNotEmpty()) { "Informe o usuário." }
        require(credentials.password.isNotEmpty()) { "Informe a senha." }

        // jsonObject requires the reply to be an object, so an array or primitive reply throws
        // IllegalArgumentException from the library.
        val response = request(credentials).jsonObject
        // A missing user_info or orion_account becomes an empty object, so a reply without
        // user_info yields auth 0 and fails the check below.
        val userInfo = response.objectValue("user_info")
        val orion = response.objectValue("orion_account")
        // intValue accepts auth as 1 or "1"; a missing or non-numeric value becomes 0.
        val auth = userInfo.intValue("auth") == 1
        val active = userInfo.stringValue("status").equals("Active", ignoreCase = true)
        if (!auth || !active) throw IOException("Usuário ou senha inválidos.")

        // Account fields prefer orion_account. Expiry falls back to user_info.exp_date, a blank
        // plan becomes "Teste" for trials and "Sem plano" otherwise, max_connections of 0 or
        // missing becomes 1, and profile_complete is true only for the text "true" in any case.
        return Session(
            credentials = credentials,
            account = Account(
                username = userInfo.stringValue("username").ifBlank { credentials.username },
                customerName = orion.stringValue("customer_name"),
                planName = orion.stringValue("plan_name")
                    .ifBlank { if (userInfo.stringValue("is_trial") == "1") "Teste" else "Sem plano" },
                expiresAtEpoch = orion.longValueOrNull("expires_at")
                    ?: userInfo.longValueOrNull("exp_date"),
                lastPaymentAtEpoch = orion.longValueOrNull("last_payment_at"),
                monthlyValue = orion.stringValue("monthly_value").toDoubleOrNull(),
                paymentMethod = orion.stringValue("payment_method"),
                subscriptionStatus = orion.stringValue("subscription_status").ifBlank { "active" },
                daysRemaining = orion.intValueOrNull("days_remaining"),
                maxConnections = userInfo.intValue("max_connections").coerceAtLeast(1),
                isTrial = userInfo.stringValue("is_trial") == "1",
                email = orion.stringValue("email"),
                phone = orion.stringValue("phone"),
                profileComplete = orion.stringValue("profile_complete").toBoolean(),
                accessTier = orion.stringValue("access_tier").ifBlank { "premium" }
            )
        )
    }

    /**
     * Name and e-mail are trimmed and the phone keeps digits only, so "(11) 98765-4321" is sent as
     * "11987654321"; the endpoint must answer 201 before the returned credentials are
     * authenticated.
     */
    suspend fun register(
        server: String,
        name: String,
        email: String,
        phone: String,
        password: String
    ): Session {
        val credentials = customerCredentials(
            server = server,
            path = "register",
            payload = mapOf(
                "name" to name.trim(),
                "email" to email.trim(),
                "phone" to phone.filter(Char::isDigit),
                "password" to password
            ),
            expectedCode = 201
        )
        return authenticate(credentials)
    }

    /**
     * Posts the payload as a JSON object to <normalized server>/api/customer/<path> and turns the
     * "acesso" object of a successful reply into Credentials.
     */
    private suspend fun customerCredentials(
        server: String,
        path: String,
        payload: Map<String, String>,
        expectedCode: Int
    ): Credentials = withContext(Dispatchers.IO) {
        val normalizedServer = XtreamUrlFactory.normalizeServer(server)
        val body = json.encodeToString(payload).toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$normalizedServer/api/customer/$path")
            .post(body)
            .header("Accept", "application/json")
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // A body that is not a JSON object becomes an empty object, so the check below fails
            // with the default message instead of a parse error.
            val payloadJson = runCatching { json.parseToJsonElement(raw).jsonObject }
                .getOrDefault(JsonObject(emptyMap()))
            // The status code must match expectedCode exactly and "sucesso" must read "true",
            // whether sent as a JSON boolean or as a string.
            if (response.code != expectedCode || payloadJson.stringValue("sucesso") != "true") {
                throw IOException(
                    payloadJson.stringValue("erro").ifBlank {
                        // With no "erro" text, the fallback message depends on whether registering
                        // or logging in.
                        if (path == "register") "Não foi possível criar a conta." else "Não foi possível entrar."
                    }
                )
            }
            // A blank "servidor" keeps the server the request went to; blank username or password
            // pass through and make authenticate's require checks throw IllegalArgumentException.
            val access = payloadJson.objectValue("acesso")
            Credentials(
                server = access.stringValue("servidor").ifBlank { normalizedServer },
                username = access.stringValue("username"),
                password = access.stringValue("password")
            )
        }
    }

    /**
     * Field values are escaped with json.encodeToString, so quotes in them cannot break the body;
     * only the e-mail is trimmed, and a successful reply's body is ignored.
     */
    suspend fun saveProfile(credentials: Credentials, email: String, cpf: String, phone: String) =
        withContext(Dispatchers.IO) {
            val body = """
                {"username":${json.encodeToString(credentials.username)},"password":${json.encodeToString(credentials.password)},"email":${json.encodeToString(email.trim())},"cpf":${json.encodeToString(cpf)},"telefone":${json.encodeToString(phone)}}
            """.trimIndent().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("${credentials.server}/api/app/profile")
                .post(body)
                .header("Accept", "application/json")
                .build()
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // The server's "erro" text is used only when the body parses as an object and
                    // the text is not blank; otherwise the default message applies.
                    val message = runCatching { json.parseToJsonElement(raw).jsonObject.stringValue("erro") }.getOrNull()
                        ?.ifBlank { null }
                        ?: "Não foi possível salvar o cadastro."
                    throw IOException(message)
                }
            }
        }

    /**
     * Posts the credentials to renewal-options and maps each object in "planos" into a
     * RenewalPlan.
     */
    suspend fun renewalPlans(credentials: Credentials): List<RenewalPlan> = withContext(Dispatchers.IO) {
        val body = """
            {"username":${json.encodeToString(credentials.username)},"password":${json.encodeToString(credentials.password)}}""".trimIndent().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("${credentials.server}/api/app/renewal-options")
            .post(body)
            .header("Accept", "application/json")
            .build()
        client.newCall(request).execute().use { response ->
            val payload = json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
            if (!response.isSuccessful) throw IOException(payload.stringValue("erro").ifBlank { "Não foi possível carregar os planos." })
            // A missing "planos" gives an empty list and non-object entries are dropped; "valor"
            // of "29.90" becomes 29.9, unparsable prices become 0.0 and a missing duration becomes
            // 0.
            payload["planos"]?.jsonArray.orEmpty().mapNotNull { element ->
                val plan = element as? JsonObject ?: return@mapNotNull null
                RenewalPlan(
                    id = plan.stringValue("id"),
                    name = plan.stringValue("nome").ifBlank { "Plano" },
                    price = plan.stringValue("valor").toDoubleOrNull() ?: 0.0,
                    durationDays = plan.intValue("duracao_dias")
                )
            }
        }
    }

    /**
     * Returns the payment URL from renewal-session for the chosen plan; a successful reply with a
     * blank "url" still throws.
     */
    suspend fun createRenewal(credentials: Credentials, planId: String): String = withContext(Dispatchers.IO) {
        val body = """
            {"username":${json.encodeToString(credentials.username)},"password":${json.encodeToString(credentials.password)},"plano_id":${json.encodeToString(planId)}}""".trimIndent().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("${credentials.server}/api/app/renewal-session")
            .post(body)
            .header("Accept", "application/json")
            .build()
        client.newCall(request).execute().use { response ->
            val payload = json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
            if (!response.isSuccessful) throw IOException(payload.stringValue("erro").ifBlank { "Não foi possível iniciar a renovação." })
            payload.stringValue("url").ifBlank { throw IOException("Link de pagamento inválido.") }
        }
    }

    /**
     * A reply that is not an array yields an empty list; entries without a category_id are dropped
     * and blank names become "Sem categoria".
     */
    suspend fun categories(credentials: Credentials, kind: MediaKind): List<Category> {
        val response = request(credentials, kind.categoriesAction)
        return response.asArray().mapNotNull { element ->
            val item = element as? JsonObject ?: return@mapNotNull null
            val id = item.stringValue("category_id")
            if (id.isBlank()) null else Category(id, item.stringValue("category_name").ifBlank { "Sem categoria" })
        }
    }

    suspend fun content(
        credentials: Credentials,
        kind: MediaKind,
        categoryId: String? = null
    ): List<ContentItem> {
        // category_id is added only when given, so a null categoryId asks for every stream of the
        // kind.
        val parameters = buildMap { if (categoryId != null) put("category_id", categoryId) }
        val response = request(credentials, kind.streamsAction, parameters)
        return response.asArray().mapNotNull { element ->
            val item = element as? JsonObject ?: return@mapNotNull null
            // Series read series_id and cover, other kinds stream_id and stream_icon; an id of
            // "123" or 123 gives 123, and items without a numeric id are dropped.
            val id = item.longValueOrNull(if (kind == MediaKind.SERIES) "series_id" else "stream_id") ?: return@mapNotNull null
            ContentItem(
                id = id,
                name = item.stringValue("name").ifBlank { "" },
                artwork = item.stringValue(if (kind == MediaKind.SERIES) "cover" else "stream_icon"),
                categoryId = item.stringValue("category_id"),
                extension = item.stringValue("container_extension").ifBlank { "" },
                kind = kind
            )
        }
    }

    fun playbackUrl(credentials: Credentials, item: ContentItem) =
        XtreamUrlFactory.media(credentials, item.id, item.kind, item.extension)

    /**
     * evictAll closes the shared pool's idle connections, so the next request opens a fresh one.
     */
    fun clearConnections() {
        client.connectionPool.evictAll()
    }

    /**
     * Sends a GET to the URL from XtreamUrlFactory.api; a non-2xx status or unparsable body
     * becomes an IOException, the first naming the status code.
     */
    private suspend fun request(
        credentials: Credentials,
        action: String? = null,
        parameters: Map<String, String> = emptyMap()
    ): JsonElement = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(XtreamUrlFactory.api(credentials, action, parameters))
            .header("Accept", "application/json")
            .header("User-Agent", "OrionPlay/0.1 Android")
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IOException("O servidor respondeu com erro ${response.code}.")
            try {
                json.parseToJsonElement(raw)
            } catch (e: Exception) {
                throw IOException("O servidor não retornou dados Xtream válidos.")
            }
        }
    }
}

/**
 * Non-array elements, such as an error object, read as an empty array so callers simply map
 * nothing.
 */
private fun JsonElement.asArray(): JsonArray = this as? JsonArray ?: JsonArray(emptyList())

/**
 * Missing or non-object values read as an empty object, so later lookups on it return defaults.
 */
private fun JsonObject.objectValue(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())

/**
 * A missing key or JSON null gives ""; a number 5 gives "5"; an object or array at the key makes
 * jsonPrimitive throw.
 */
private fun JsonObject.stringValue(key: String): String = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

private fun JsonObject.intValue(key: String): Int {
    val primitive = this[key]?.jsonPrimitive
    // Numbers and numeric strings give their value, so "12" gives 12; missing or non-numeric
    // values give 0.
    return primitive?.intOrNull ?: stringValue(key).toIntOrNull() ?: 0
}

private fun JsonObject.intValueOrNull(key: String): Int? {
    val primitive = this[key]?.jsonPrimitive ?: return null
    // Unlike intValue, a missing key, JSON null or non-numeric text gives null, so callers can
    // tell absence from zero.
    return primitive.intOrNull ?: primitive.contentOrNull?.toIntOrNull()
}

private fun JsonObject.longValueOrNull(key: String): Long? {
    val primitive = this[key]?.jsonPrimitive ?: return null
    // Reads numbers or numeric strings as Long, so "123" gives 123; a missing, null or non-numeric
    // value gives null.
    return primitive.longOrNull ?: primitive.contentOrNull?.toLongOrNull()
}
