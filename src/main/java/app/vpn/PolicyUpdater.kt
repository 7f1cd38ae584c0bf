/*
 * Fetches a signed list of package names from a fixed set of mirrors and keeps the highest valid
 * version in private shared preferences. refreshPolicy tries each mirror in order, reads at most
 * 128 KiB, and hands the body to parseEnvelope. parseEnvelope verifies an RSA SHA-256 signature
 * over the base64 payload, then checks the schema, the version and each package entry, throwing on
 * any failure. A body replaces the stored one only when its version is higher, so older or
 * replayed envelopes are ignored.
 */
package app.vpn

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.URL
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object PolicyUpdater {
    val BYPASS_POLICY_URLS = listOf(
        "https://primary.example/bypass-policy",
        "https://mirror.example/bypass-policy",
    )
    /**
     * Synchronized on the object, so two callers cannot interleave the time check and the
     * preference writes.
     */
    @Synchronized
    fun refreshPolicy(context: Context) {
        val prefs = context.getSharedPreferences("ne45_bypass_policy", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastCheckedAt = prefs.getLong("checked", 0)
        // The fetch is skipped when a valid envelope was recorded less than an hour ago; for
        // example, 30 minutes ago gives 1,800,000 ms, which is inside the range, so it returns. A
        // negative difference, as after the clock moves back, does not skip.
        if (now - lastCheckedAt in 0L..<60 * 60 * 1000L) return
        // A missing or invalid stored envelope makes parseEnvelope throw, so the version falls
        // back to 0 and any valid fetched version wins, since it must be above 0.
        var currentVersion = try { parseEnvelope(prefs.getString("envelope", "")!!).first } catch (e: Exception) { 0L }
        for (rawUrl in BYPASS_POLICY_URLS) {
            // A mirror that cannot be opened is skipped
            val url = try { URL(rawUrl).openConnection() as HttpsURLConnection } catch (e: Exception) { continue }
            try {
                // Redirects are not followed, so a redirecting mirror returns a non-200 code and
                // is skipped.
                url.connectTimeout = 4000; url.readTimeout = 4000; url.instanceFollowRedirects = false
                if (url.responseCode != 200) continue
                val body = url.inputStream.use { stream ->
                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(4096)
                    while (true) {
                        val read = stream.read(chunk); if (read < 0) break
                        // Reading past 128 KiB throws, and the catch below treats that as a failed
                        // mirror.
                        require(buffer.size() + read <= 128 * 1024)
                        buffer.write(chunk, 0, read)
                    }
                    buffer.toString("UTF-8")
                }
                val parsed = parseEnvelope(body)
                // commit writes synchronously before the in-memory version moves up, so a later
                // mirror must beat this version.
                if (parsed.first > currentVersion) {
                    prefs.edit().putString("envelope", body).commit()
                    currentVersion = parsed.first
                    Log.i("NE45Policy", "Saved verified policy version=$currentVersion")
                }
                // The time is recorded for any mirror whose envelope verified, even one that was
                // not newer; the loop still goes on to later mirrors.
                prefs.edit().putLong("checked", now).apply()
            } catch (e: Exception) {
                // A failing mirror is ignored; the next one is tried
            } finally {
                // This also runs when a non-200 code continues the loop.
                url.disconnect()
            }
        }
    }
    fun parseEnvelope(text: String): Pair<Long, List<String>> {
        require(text.length <= 128 * 1024)
        val envelope = JSONObject(text)
        val payloadBytes = Base64.decode(envelope.getString("payload"), Base64.NO_WRAP)
        val signature = Base64.decode(envelope.getString("signature"), Base64.NO_WRAP)
        // The payload is accepted only when signed with this RSA public key
        val keyBytes = Base64.decode(
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAnECBxCEOBEZjm3RCNt67gxPBhIMdfD75zItTytyyXI0qe2HBmsxWXXF5HUxWR5pNc0iOQMBfWUaj9Ho+0/acAC5+oq/Y3kMONlPonjLdGKzCZBtjD4C3z314u0g41HYf3FYPnvJZ1zXmK2hDEYg5JeU4U2jLyMjGvqWF+ZD46e2lVGjugaGo7wfadiXswaDnX11rAWJkcqs317SdWO5re+ZJGrrWEgga+FEXJbhQZvpKK+Jkfp5ul/x/BZ94DCfLSzKXI9sglj6bWQCuCSUO2PREiGIg3HRSj0HHOhRBzXuVoMNf5uiFxd/djtLdHtmF8+bCW3XfEqs6ISkodItf4TPS7CRbeY9ZqJfkcU15tKpNJbYhavRyd1uOfG3Sk24QPbocwd5iKzF52dywC6qgdJaau3N5cTmuuoM+NRUaQsfKU9OcB4T93GsMY0awyoBeeXjycvCxqS6Y2OqMHBcWD+PKsAtjRiCgrUB/JQ0TAKziGEn6PLy6t89xjPRvXqSRAgMBAAE=",
            Base64.NO_WRAP,
        )
        val publicKey = java.security.KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes))
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(publicKey)
        verifier.update(payloadBytes)
        // The JSON inside the payload is parsed only after the signature over the exact decoded
        // bytes checks out.
        require(verifier.verify(signature))
        val payload = JSONObject(String(payloadBytes, Charsets.UTF_8))
        require(payload.getInt("schema") == 1)
        val version = payload.getLong("version")
        require(version > 0)
        val array = payload.getJSONArray("packages")
        // The list must hold between 1 and 1000 entries, and all of them must be distinct.
        require(array.length() in 1..1000)
        val packages = ArrayList<String>()
        for (i in 0 until array.length()) packages.add(array.getString(i))
        require(packages.distinct().size == packages.size)
        packages.forEach { packageName ->
            require(packageName.length <= 200)
            // Each name needs at least two dot-separated segments that each start with a letter,
            // so com.example passes and example fails.
            require(Pattern.compile("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+").matcher(packageName).matches())
            // One refused name rejects the whole envelope, not just that entry.
            require(packageName !in setOf(
                "com.android.chrome", "org.mozilla.firefox", "com.yandex.browser", "com.yandex.searchapp",
                "com.google.android.youtube", "com.instagram.android", "com.whatsapp", "org.telegram.messenger",
            ))
            require(!packageName.startsWith("com.ne45"))
        }
        // The pair holds the version and the packages in payload order.
        return Pair(version, packages)
    }
}
