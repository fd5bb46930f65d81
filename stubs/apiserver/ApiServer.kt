// Stand-in for the app's web API host, which can't be had here: a small HTTP server (the JDK's
// com.sun.net.httpserver) on a loopback port, serving the mods, skins, custom ad and files in
// stubs/data, and the files over https too, on a second port, for the skins' images. The tests and
// the README's start run it in-process and point RestApi.BASE_URL at url.
package apiserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class ApiServer(port: Int = 0, httpsPort: Int = 0, private val data: File = File("stubs/data")) {

    /** The region the link check redirects to (ru, pt, com, es, de); null answers with no redirect. */
    @Volatile
    var region: String? = null

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val url: String get() = "http://${server.address.address.hostAddress}:$port"

    private val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0)
        .apply { httpsConfigurator = HttpsConfigurator(sslContext) }
    val httpsPort: Int get() = https.address.port

    private val gson = Gson()
    private val mods = records("mods.json")
    private val skins = records("skins.json")

    init {
        server.createContext("/modsMasterFurniture") { it.send(200, page(mods, it)) }
        server.createContext("/skinsUnicorn") { it.send(200, page(skins, it)) }
        server.createContext("/pageMasterFurniture") { exchange ->
            val asked = gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java)?.get("url")
            val record = (mods + skins).firstOrNull { it.get("url") == asked }
            if (record == null) exchange.send(404, "{}") else exchange.send(200, gson.toJson(record))
        }
        server.createContext("/customNative1") { it.send(200, text("custom.json")) }
        server.createContext("/tds") { exchange ->
            region?.let { exchange.responseHeaders.add("Location", "https://www.google.$it/") }
            exchange.send(if (region == null) 200 else 302, "no redirect")
        }
        val files = HttpHandler { exchange ->
            val file = File(data, "files/" + exchange.requestURI.path.substringAfterLast('/'))
            if (!file.isFile) exchange.send(404, "")
            else exchange.send(200, file.readBytes(), "application/octet-stream")
        }
        server.createContext("/files/", files)
        https.createContext("/files/", files)
        server.start()
        https.start()
    }

    fun stop() {
        server.stop(0)
        https.stop(0)
    }

    /**
     * The data files name the server's own address as {base}, and the https one as {https}, in the
     * API's host-relative form with no scheme ("/127.0.0.1:PORT"), to which the app prefixes "https:/".
     */
    private fun text(name: String) = File(data, name).readText().replace("{base}", url)
        .replace("{https}", "/${https.address.address.hostAddress}:$httpsPort")

    private fun records(name: String): List<JsonObject> =
        gson.fromJson(text(name), object : TypeToken<List<JsonObject>>() {}.type)

    /** Page N (1-based) of PAGE_SIZE records; an empty list past the end. */
    private fun page(records: List<JsonObject>, exchange: HttpExchange): String {
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val page = query["page"]?.toIntOrNull() ?: 1
        return gson.toJson(records.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE))
    }

    private fun HttpExchange.send(code: Int, body: String) = send(code, body.toByteArray(), "application/json; charset=utf-8")

    private fun HttpExchange.send(code: Int, body: ByteArray, type: String) {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.use { it.write(body) }
    }

    companion object {
        const val PAGE_SIZE = 8
        private const val PASSWORD = "apiserver"

        /**
         * A self-signed key for 127.0.0.1, made once per process with the JDK's keytool into a
         * temporary PKCS12 file, so a restarted server keeps it. It also trusts that key.
         */
        val sslContext: SSLContext by lazy {
            val store = File.createTempFile("apiserver", ".p12").apply { delete(); deleteOnExit() }
            ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "apiserver",
                "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.path, "-storepass", PASSWORD
            ).inheritIO().start().waitFor()
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, PASSWORD.toCharArray()) }.keyManagers
            val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(keys) }.trustManagers
            SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
        }
    }
}
