package com.torritix.play.core.update

import android.content.Context
import com.torritix.play.BuildConfig
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class AppUpdateManager(context: Context) {
    private val directory = File(context.applicationContext.filesDir, "updates")
    private val client = OkHttpClient()
    private val json = Json { ignoreUnknownKeys = true }

    /** The published manifest, only when it is newer than this build. */
    suspend fun check(): AppUpdateInfo? = withContext(Dispatchers.IO) {
        if (!BuildConfig.SELF_UPDATE_ENABLED) return@withContext null
        val info = client.newCall(Request.Builder().url(MANIFEST_URL).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("O servidor de atualização respondeu com erro ${response.code}.")
            json.decodeFromString<AppUpdateInfo>(response.body!!.string())
        }
        info.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
    }

    /** Saves the APK under files/updates (file_paths.xml), reporting percent, and checks its SHA-256. */
    suspend fun download(info: AppUpdateInfo, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        directory.mkdirs()
        val file = File(directory, "orion-play-${info.versionCode}.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        client.newCall(Request.Builder().url(info.apkUrl).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Não foi possível baixar a atualização (${response.code}).")
            val body = response.body!!
            val total = body.contentLength().takeIf { it > 0 } ?: info.apkSizeBytes
            var done = 0L
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var read = input.read(buffer)
                    while (read >= 0) {
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        done += read
                        if (total > 0) onProgress((done * 100 / total).toInt().coerceAtMost(100))
                        read = input.read(buffer)
                    }
                }
            }
        }
        val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
        if (!sha256.equals(info.apkSha256.trim(), ignoreCase = true)) {
            file.delete()
            throw IOException("A atualização baixada está corrompida. Tente novamente.")
        }
        file
    }

    private companion object {
        const val MANIFEST_URL = "https://update.example/orion-play/update.json"
    }
}
