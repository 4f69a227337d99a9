// Stand-in, for the tests and the README's start command, for the servers Orion Play talks to: the IPTV panel
// (player_api.php and its streams), the customer API (sign-up, e-mail login), the panel's app API (profile,
// renewal) and the update host. Not the real servers: accounts live in memory, the catalog and the plans come
// from stubs/catalog.json, every stream is stubs/stream.wav, and renewal is a billing stand-in that hands out
// checkout links and never marks anything paid.
package stubs

import com.torritix.play.BuildConfig
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

object OrionStub {
    class Account(
        val username: String,
        val password: String,
        var name: String = "",
        var email: String = "",
        var phone: String = "",
        val emailPassword: String = "",
        var expiresAt: Long = now() + 30 * DAY,
        val accessTier: String = "premium"
    ) {
        var cpf = ""
    }

    class Release(
        val versionCode: Int,
        val versionName: String,
        val mandatory: Boolean = false,
        val apk: ByteArray = File("target/resources.ap_").readBytes()
    )

    private const val DAY = 86_400L
    private val catalog = Json.parseToJsonElement(File("stubs/catalog.json").readText()).jsonObject
    private val media = File("stubs/stream.wav").readBytes()
    private val actions = mapOf(
        "get_live_categories" to ("categories" to "live"), "get_live_streams" to ("streams" to "live"),
        "get_vod_categories" to ("categories" to "movie"), "get_vod_streams" to ("streams" to "movie"),
        "get_series_categories" to ("categories" to "series"), "get_series" to ("streams" to "series")
    )
    val accounts = ConcurrentHashMap<String, Account>()
    @Volatile var plans: JsonArray = catalog.getValue("plans").jsonArray
    @Volatile var release = Release(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)

    /** https on port 443 for the code's fixed names (src/test/hosts); plain http for panels that users type in. */
    val https = MockWebServer()
    val http = MockWebServer()
    val panel get() = "localhost:${http.port}"
    private var started = false

    fun now() = System.currentTimeMillis() / 1000

    /** Also makes this JVM trust the stand-in's certificate; call it before the first https client is built. */
    @Synchronized
    fun start() {
        if (started) return
        val certificate = HeldCertificate.Builder().rsa2048()
            .addSubjectAlternativeName("signup.example")
            .addSubjectAlternativeName("update.example")
            .build()
        val trustStore = File("target/stub-trust.p12")
        trustStore.outputStream().use { out ->
            KeyStore.getInstance("PKCS12").apply { load(null, null) }
                .apply { setCertificateEntry("orion-stub", certificate.certificate) }
                .store(out, "orion-stub".toCharArray())
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "orion-stub")
        val sockets = HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory()
        // The JDK's TLS classes are set up now, before Robolectric puts Conscrypt first among the providers.
        sockets.createSocket().close()
        https.useHttps(sockets, false)
        for (server in listOf(https, http)) {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(request)
            }
        }
        https.start(InetAddress.getLoopbackAddress(), 443)
        http.start(InetAddress.getLoopbackAddress(), 0)
        started = true
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val base = "${url.scheme}://${request.getHeader("Host")}"
        val body = runCatching { Json.parseToJsonElement(request.body.readUtf8()).jsonObject }.getOrNull()
        val field = { key: String -> body?.get(key)?.jsonPrimitive?.contentOrNull.orEmpty().trim() }
        val caller = accounts[field("username")]?.takeIf { it.password == field("password") }
        val refused = reply(401, mapOf("sucesso" to false, "erro" to "Usuário ou senha inválidos."))
        val path = url.encodedPath
        return when {
            path == "/api/customer/register" -> register(field("name"), field("email").lowercase(), field("phone"), field("password"), base)
            path == "/api/customer/login" -> accounts.values
                .firstOrNull { it.emailPassword.isNotEmpty() && it.email == field("email").lowercase() && it.emailPassword == field("password") }
                ?.let { reply(200, mapOf("sucesso" to true, "acesso" to access(it, base))) }
                ?: reply(401, mapOf("sucesso" to false, "erro" to "E-mail ou senha inválidos."))
            path == "/player_api.php" -> panel(url.queryParameter("username"), url.queryParameter("password"), url.queryParameter("action"), url.queryParameter("category_id"))
            path == "/api/app/profile" -> caller?.let {
                it.email = field("email").lowercase()
                it.cpf = field("cpf").filter(Char::isDigit)
                it.phone = field("telefone").filter(Char::isDigit)
                reply(200, mapOf("sucesso" to true))
            } ?: refused
            path == "/api/app/renewal-options" -> caller?.let { reply(200, mapOf("sucesso" to true, "planos" to plans)) } ?: refused
            path == "/api/app/renewal-session" -> caller?.let { account ->
                val plan = plans.firstOrNull { it.jsonObject["id"]?.jsonPrimitive?.content == field("plano_id") }
                if (plan == null) reply(404, mapOf("sucesso" to false, "erro" to "Plano não encontrado."))
                else reply(200, mapOf("sucesso" to true, "url" to "$base/checkout?plano=${field("plano_id")}&cliente=${account.username}&sessao=${UUID.randomUUID()}"))
            } ?: refused
            path == "/orion-play/update.json" -> release.let {
                reply(200, mapOf(
                    "versionCode" to it.versionCode, "versionName" to it.versionName, "mandatory" to it.mandatory,
                    "releaseNotes" to listOf("Versão ${it.versionName} do Orion Play."),
                    "apkUrl" to "$base/orion-play/orion-play-${it.versionCode}.apk",
                    "apkSha256" to MessageDigest.getInstance("SHA-256").digest(it.apk).joinToString("") { b -> "%02x".format(b) },
                    "apkSizeBytes" to it.apk.size
                ))
            }
            path == "/orion-play/orion-play-${release.versionCode}.apk" -> file(release.apk, "application/vnd.android.package-archive")
            else -> stream(url.pathSegments) ?: reply(404, mapOf("erro" to "Não encontrado."))
        }
    }

    private fun register(name: String, email: String, phone: String, password: String, base: String): MockResponse {
        if (name.isEmpty() || "@" !in email || password.length < 6) {
            return reply(422, mapOf("sucesso" to false, "erro" to "Informe nome, e-mail e uma senha de 6 caracteres ou mais."))
        }
        val account = synchronized(accounts) {
            if (accounts.values.any { it.email == email }) null
            else Account("cliente${accounts.size + 1}", UUID.randomUUID().toString().take(8), name, email, phone, password, now() + 30 * DAY, "free")
                .also { accounts[it.username] = it }
        } ?: return reply(409, mapOf("sucesso" to false, "erro" to "Já existe uma conta com este e-mail."))
        return reply(201, mapOf("sucesso" to true, "acesso" to access(account, base)))
    }

    private fun access(account: Account, base: String) =
        mapOf("servidor" to base, "username" to account.username, "password" to account.password)

    private fun panel(username: String?, password: String?, action: String?, categoryId: String?): MockResponse {
        val account = accounts[username]?.takeIf { it.password == password }
            ?: return reply(200, mapOf("user_info" to mapOf("auth" to 0)))
        val active = account.expiresAt > now()
        if (action == null) {
            return reply(200, mapOf(
                "user_info" to mapOf(
                    "auth" to 1, "username" to account.username, "status" to if (active) "Active" else "Expired",
                    "exp_date" to account.expiresAt.toString(), "is_trial" to "0", "max_connections" to "1"
                ),
                "orion_account" to mapOf(
                    "customer_name" to account.name, "plan_name" to if (account.accessTier == "free") "Gratuito" else "Mensal",
                    "expires_at" to account.expiresAt, "days_remaining" to maxOf(0, (account.expiresAt - now()) / DAY),
                    "subscription_status" to if (active) "active" else "expired", "access_tier" to account.accessTier,
                    "email" to account.email, "phone" to account.phone,
                    "profile_complete" to listOf(account.email, account.cpf, account.phone).all(String::isNotEmpty)
                )
            ))
        }
        if (!active) return reply(403, mapOf("erro" to "Assinatura vencida."))
        val (group, kind) = actions[action] ?: return reply(400, mapOf("erro" to "Ação desconhecida."))
        val list = catalog.getValue(group).jsonObject.getValue(kind).jsonArray
        return reply(200, list.filter { categoryId == null || it.jsonObject["category_id"]?.jsonPrimitive?.content == categoryId })
    }

    /** /{live|movie|series}/{username}/{password}/{id}[.extension], for active accounts and listed ids. */
    private fun stream(segments: List<String>): MockResponse? {
        if (segments.size != 4) return null
        val (kind, username, password, file) = segments
        if (accounts[username]?.let { it.password == password && it.expiresAt > now() } != true) return null
        val key = if (kind == "series") "series_id" else "stream_id"
        val listed = catalog.getValue("streams").jsonObject[kind]?.jsonArray.orEmpty()
            .any { it.jsonObject[key]?.jsonPrimitive?.content == file.substringBefore('.') }
        return if (listed) file(media, "audio/wav") else null
    }

    private fun file(bytes: ByteArray, type: String) =
        MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))

    private fun reply(code: Int, body: Any?) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json(body).toString())

    private fun json(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to json(it.value) })
        is List<*> -> JsonArray(value.map(::json))
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }
}
