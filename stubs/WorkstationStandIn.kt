// STAND-IN for the paired workstation: the desktop side of fAI Remote, which drives Houdini and
// its assistant model (host programs that are not rebuilt here). It serves every path RemoteApi
// calls, over HTTPS on the loopback port 443 under a *.ts.net name, with its own state: a pairing
// offer, paired devices and their keys, chat, scheduler records, monitoring jobs, notification
// deliveries and controls. Tests and DeviceStart fill that state with their own data. The JVM
// reaches it by settings only: stubs/hosts (-Djdk.net.hosts.file) maps the name to the loopback
// address, and a trust store written here holds its certificate.
package com.galmenex.faisuite.stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class WorkstationStandIn : Dispatcher(), Closeable {
    private class Device(val name: String, val publicKey: String, val token: String)

    val pairingId = newId()
    val pairingCode = (100_000..999_999).random().toString()
    var productId = "fai-houdini"
    val model = "houdini-assistant"
    val controlMode = "OBJECT"
    /** Scheduler records in the keys of the form served: the legacy one unless currentContract. */
    var currentContract = false
    var schedulerProductId = "fai-houdini"
    val schedules = mutableListOf<JSONObject>()
    val runs = mutableListOf<JSONObject>()
    val monitors = mutableListOf<JSONObject>()
    val triggerEvents = mutableListOf<JSONObject>()
    val monitoringJobs = mutableListOf<JSONObject>()
    val deliveries = mutableListOf<JSONObject>()
    val controls = mutableListOf<JSONObject>()
    /** Each invoke received: controlId, revision and values. */
    val invocations = mutableListOf<JSONObject>()
    private val chat = mutableListOf<JSONObject>()
    private val devices = mutableMapOf<String, Device>()
    private val server = MockWebServer()

    init {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName(HOST).build()
        val trustStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("workstation", certificate.certificate)
        }
        val trustFile = File.createTempFile("workstation-trust", ".p12").apply { deleteOnExit() }
        trustFile.outputStream().use { trustStore.store(it, TRUST_PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", trustFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = this
        server.start(InetAddress.getLoopbackAddress(), 443)
    }

    fun pairingLink(): String = "https://$HOST/?pairing=$pairingId&code=$pairingCode"

    /** A record as the app reads it: its id stands under the key RemoteApi reads ids from. */
    fun record(id: String, vararg fields: Pair<String, Any?>): JSONObject =
        JSONObject().put(ID_KEY, id).also { record -> fields.forEach { (key, value) -> record.put(key, value) } }

    override fun close() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val path = request.path.orEmpty()
        val body = request.body.readUtf8().takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
        if (request.method == "POST" && path == "/v1/remote/pair") return pair(body)
        val device = authenticate(request) ?: return failure(401, "remote_signature_invalid")
        return when {
            path == "/v1/remote/chat" && request.method == "GET" ->
                reply(JSONObject().put("model", model).put("events", JSONArray(chat)))
            path == "/v1/remote/chat" -> {
                val content = body.optString("content").trim()
                if (content.isEmpty()) return failure(400, "message_empty")
                chat += chatEvent("user", content)
                chat += chatEvent("assistant", "$model received from ${device.name}: $content")
                reply(JSONObject())
            }
            path == "/v1/remote/chat/initialize" -> {
                if (chat.none { it.optString("role") == "assistant" }) {
                    chat += chatEvent("assistant", "Hello ${device.name}, $model is ready.")
                }
                reply(JSONObject())
            }
            path == "/v1/remote/chat/reset" -> {
                chat.clear()
                reply(JSONObject())
            }
            path == "/v1/remote/scheduler" -> reply(scheduler())
            path == "/v1/remote/monitoring" -> reply(JSONObject().put("jobs", JSONArray(monitoringJobs)))
            path.startsWith("/v1/remote/monitoring/") && path.endsWith("/delete") -> {
                val id = path.removePrefix("/v1/remote/monitoring/").removeSuffix("/delete")
                val job = monitoringJobs.firstOrNull { it.optString(ID_KEY) == id } ?: return failure(404, "monitoring_job_not_found")
                if (job.optString("status") !in listOf("completed", "failed", "cancelled")) return failure(409, "monitoring_job_active")
                monitoringJobs.remove(job)
                reply(JSONObject())
            }
            path == "/v1/remote/notifications" -> reply(JSONObject().put("deliveries", JSONArray(deliveries)))
            path.startsWith("/v1/remote/notifications/") -> {
                val id = path.removePrefix("/v1/remote/notifications/")
                if (!deliveries.removeAll { it.optString(ID_KEY) == id }) return failure(404, "delivery_not_found")
                reply(JSONObject())
            }
            path == "/v1/remote/controls/manifest" -> reply(
                JSONObject().put("productId", productId).put("context", JSONObject().put("mode", controlMode))
                    .put("controls", JSONArray(controls))
            )
            path == "/v1/remote/controls/invoke" -> {
                val control = controls.firstOrNull { it.optString(ID_KEY) == body.optString("controlId") }
                    ?: return failure(404, "control_not_found")
                if (!control.optBoolean("enabled", true)) return failure(409, "control_disabled")
                invocations += body
                reply(JSONObject())
            }
            else -> failure(404, "not_found")
        }
    }

    private fun pair(body: JSONObject): MockResponse {
        if (body.optString("pairingId") != pairingId || body.optString("code") != pairingCode) {
            return failure(403, "pairing_code_invalid")
        }
        if (body.optString("deviceName").isBlank() || body.optString("publicKey").isBlank()) {
            return failure(400, "pairing_request_incomplete")
        }
        val deviceId = newId()
        val token = newId() + newId()
        devices[deviceId] = Device(body.optString("deviceName"), body.optString("publicKey"), token)
        return reply(JSONObject().put("deviceId", deviceId).put("token", token).put("productId", productId))
    }

    /**
     * Checks the bearer token against the device and the device's signature over the string
     * RemoteApi signs: method, path, timestamp, nonce and body hash, one to a line. RemoteApi
     * writes each byte of the body hash with an empty format, so that text is empty.
     */
    private fun authenticate(request: RecordedRequest): Device? {
        val device = devices[request.getHeader("X-FAI-Remote-Device").orEmpty()] ?: return null
        if (request.getHeader("Authorization") != "Bearer ${device.token}") return null
        val canonical = listOf(
            request.method.orEmpty(),
            request.path.orEmpty(),
            request.getHeader("X-FAI-Remote-Timestamp").orEmpty(),
            request.getHeader("X-FAI-Remote-Nonce").orEmpty(),
            "",
        ).joinToString("\n")
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(device.publicKey)))
        val verified = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(canonical.toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(request.getHeader("X-FAI-Remote-Signature").orEmpty()))
            }
        }.getOrDefault(false)
        return device.takeIf { verified }
    }

    private fun scheduler(): JSONObject = if (currentContract) {
        JSONObject().put("protocolVersion", 2).put("productId", schedulerProductId)
            .put("scheduled", JSONArray(schedules)).put("runs", JSONArray(runs))
            .put("monitored", JSONArray(monitors)).put("events", JSONArray(triggerEvents))
    } else {
        JSONObject().put("productId", schedulerProductId)
            .put("schedules", JSONArray(schedules)).put("runs", JSONArray(runs))
            .put("monitors", JSONArray(monitors)).put("triggerEvents", JSONArray(triggerEvents))
    }

    private fun chatEvent(role: String, content: String) =
        JSONObject().put("role", role).put("content", content).put("timestamp", Instant.now().toString())

    private fun reply(json: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString())

    private fun failure(code: Int, error: String) = reply(JSONObject().put("error", error)).setResponseCode(code)

    companion object {
        const val HOST = "workstation.example.ts.net"
        /** RemoteApi reads every record's id under this key. */
        const val ID_KEY = ""
        private const val TRUST_PASSWORD = "workstation"

        /** Ids in the form RemoteApi accepts for monitoring jobs: 32 letters or digits. */
        fun newId(): String = UUID.randomUUID().toString().replace("-", "")
    }
}
