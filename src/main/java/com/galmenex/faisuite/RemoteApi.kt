/*
 * Talks to a paired remote endpoint over HTTPS and maps its JSON replies into app data types. pair
 * checks a pairing link, posts the device public key and saves the returned ConnectionSettings.
 * Every other network call goes through signedRequest or signedBytes, which read those settings
 * and refuse to run until paired. Both end in execute, which tries each network and route
 * combination in turn, signs requests that carry settings, caps the reply size and turns HTTP
 * errors into exceptions. Icons are fetched as PNG bytes and checked by validPng before caching,
 * and chat and resetChat keep currentModel current.
 */
package com.galmenex.faisuite

import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no connection state of its own: every call reads settings from store. Icon methods do
 * nothing useful without iconCache.
 */
class RemoteApi(
    private val store: ConnectionStore,
    private val iconCache: ControlIconCache? = null
) {
    /**
     * Model name from the latest chat or resetChat reply. optString leaves it blank when the reply
     * has no model.
     */
    var currentModel: String = ""
        private set

    /**
     * Parses and checks the link before any network use. It then posts the pairing, checks that
     * the reply names this product, and saves the settings only when every step passed. Errors
     * surface as IllegalStateException from error(...) or IllegalArgumentException from
     * require(...).
     */
    suspend fun pair(
        pairingPayload: String,
        deviceName: String,
    ): ConnectionSettings = withContext(Dispatchers.IO) {
        // Trimming first keeps surrounding whitespace from a pasted link out of the scheme and
        // query.
        val payload = Uri.parse(pairingPayload.trim())
        // An https link yields its scheme and authority as the endpoint. A link whose host is pair
        // instead supplies the endpoint in its endpoint query parameter.
        val endpoint = when {
            payload.scheme == "https" && !payload.host.isNullOrBlank() ->
                "https://${payload.authority}".trimEnd(*charArrayOf())

            payload.scheme == "" && payload.host == "pair" ->
                payload.getQueryParameter("endpoint")
                    ?.trimEnd(*charArrayOf())
                    ?: error("Pairing endpoint missing.")

            else -> error("Invalid pairing link.")
        }
        // Both pairing and code are mandatory; a missing one stops pairing before any request is
        // made.
        val pairingId = payload.getQueryParameter("pairing")
            ?: error("Pairing id missing.")
        val code = payload.getQueryParameter("code")
            ?: error("Pairing code missing.")
        // Optional route addresses from the link, used below for the pairing request and stored
        // with the settings for later calls.
        val routeAddress = normalizeTailscaleRouteV4(payload.getQueryParameter("tailscaleIp"))
        val routeAddressV6 = normalizeTailscaleRouteV6(payload.getQueryParameter("tailscaleIp6"))
        // Logs only whether each route is present, never the addresses.
        Log.i(
            "fAI-Remote",
            "Pairing payload routes: IPv4=${routeAddress.isNotBlank()}" + "" + routeAddressV6.isNotBlank()
        )
        // The trust check runs on the parsed link itself. It needs an https endpoint, a host
        // ending in .ts.net, the default or 443 port, no user info, and an empty or root path.
        val trusted =
            endpoint.startsWith("https://") &&
                    (payload.host ?: "").lowercase(Locale.ROOT).endsWith(".ts.net") &&
                    (payload.port == -1 || payload.port == 443) &&
                    payload.userInfo.isNullOrEmpty() &&
                    payload.path in listOf("", "/")
        require(trusted) {
            "Pairing endpoint must use private Tailscale HTTPS."
        }
        // The device public key and the product id and profile from ProductProfile are sent
        // together with the one-time pairing id and code.
        val body = JSONObject()
            .put("pairingId", pairingId)
            .put("code", code)
            .put("deviceName", deviceName.trim())
            .put("publicKey", DeviceIdentity.publicKey())
            .put("clientType", "android")
            .put("productId", ProductProfile.id)
            .put("profile", ProductProfile.profile)
        // Settings are null here, so execute adds no signature headers. The routes come straight
        // from the link.
        val response = request(
            endpoint, "POST", "/v1/remote/pair", body, null, routeAddress, routeAddressV6
        )
        // The reply's product id goes through RemoteProtocol.productId and must equal
        // ProductProfile.id, or nothing is saved.
        val returnedProduct = RemoteProtocol.productId(response.optString("productId"))
        require(returnedProduct == ProductProfile.id) {
            "Pairing product does not match this app."
        }
        // getString throws when deviceId or token is missing, which also prevents saving.
        val settings = ConnectionSettings(
            endpoint, response.getString("deviceId"), response.getString("token"),
            deviceName.trim(), routeAddress, routeAddressV6
        )
        // Saved before returning, so that every later signedRequest finds paired settings.
        store.save(settings)
        settings
    }

    /**
     * A reply without events yields an empty list rather than an error.
     */
    suspend fun chat(): List<RemoteChatEvent> = withContext(Dispatchers.IO) {
        val response = signedRequest("GET", "/v1/remote/chat", null)
        currentModel = response.optString("model")
        parseEvents(response.optJSONArray("events") ?: JSONArray())
    }

    suspend fun send(message: String): JSONObject = withContext(Dispatchers.IO) {
        // Blank messages are rejected locally; others are sent trimmed.
        require(message.isNotBlank()) {
            "Message is empty."
        }
        signedRequest("POST", "/v1/remote/chat", JSONObject().put("content", message.trim()))
    }

    suspend fun initializeChat(): JSONObject = withContext(Dispatchers.IO) {
        signedRequest("POST", "/v1/remote/chat/initialize", null)
    }

    /**
     * Clears the chat and then re-reads it, so the caller receives the state after the reset and
     * currentModel is refreshed.
     */
    suspend fun resetChat(): List<RemoteChatEvent> = withContext(Dispatchers.IO) {
        signedRequest("POST", "/v1/remote/chat/reset", null)
        val response = signedRequest("GET", "/v1/remote/chat", null)
        currentModel = response.optString("model")
        parseEvents(response.optJSONArray("events") ?: JSONArray())
    }

    /**
     * Needs no withContext of its own, because each call it makes switches to IO itself. This
     * costs one request when an assistant event already exists, and three otherwise: read,
     * initialize, read again.
     */
    suspend fun initializedChat(): List<RemoteChatEvent> {
        val events = chat()
        if (events.any { it.role == "assistant" }) {
            return events
        }
        initializeChat()
        return chat()
    }

    /**
     * One reply is read under one of two key layouts. RemoteProtocol.usesCurrentSchedulerContract
     * decides which one from protocolVersion (default 1) and productId, and each list is then
     * built in that layout.
     */
    suspend fun scheduler(): RemoteSchedulerSnapshot = withContext(Dispatchers.IO) {
        val response = signedRequest("GET", "/v1/remote/scheduler", null)
        val currentContract = RemoteProtocol.usesCurrentSchedulerContract(
            response.optInt("protocolVersion", 1),
            response.optString("productId")
        )
        val schedules = ArrayList<RemoteSchedule>()
        val runs = ArrayList<RemoteRun>()
        val monitors = ArrayList<RemoteMonitor>()
        val triggerEvents = ArrayList<RemoteTaskEvent>()
        // For example, the current layout reads "scheduled", "monitored" and "events", and the
        // older one reads "schedules", "monitors" and "triggerEvents". A missing array counts as
        // empty.
        val scheduleArray =
            response.optJSONArray(if (currentContract) "scheduled" else "schedules") ?: JSONArray()
        val runArray = response.optJSONArray("runs") ?: JSONArray()
        val monitorArray =
            response.optJSONArray(if (currentContract) "monitored" else "monitors") ?: JSONArray()
        val triggerEventArray =
            response.optJSONArray(if (currentContract) "events" else "triggerEvents") ?: JSONArray()
        for (index in 0 until scheduleArray.length()) {
            val item = scheduleArray.getJSONObject(index)
            // In the current layout, the cadence text joins scheduleType, cron and timeZoneId
            // after dropping the blank ones.
            schedules += if (currentContract) {
                RemoteSchedule(
                    item.optString(""),
                    item.optString("name"),
                    item.optBoolean("enabled"),
                    listOf(
                        item.optString("scheduleType"),
                        item.optString("cron"),
                        item.optString("timeZoneId")
                    ).filter(String::isNotBlank).joinToString(""),
                    item.optString("").takeUnless(String::isBlank)
                )
            } else {
                // The older layout already has a title and a ready-made cadence string.
                RemoteSchedule(
                    item.optString(""),
                    item.optString("title"),
                    item.optBoolean("enabled"),
                    item.optString("cadence"),
                    item.optString("").takeUnless(String::isBlank)
                )
            }
        }
        // Run timestamps come from createdUtc in the current layout and from runAtUtc in the older
        // one.
        for (index in 0 until runArray.length()) {
            val item = runArray.getJSONObject(index)
            runs += RemoteRun(
                item.optString("scheduleId"),
                item.optString("status"),
                item.optString(
                    if (currentContract) "createdUtc" else "runAtUtc"
                ),
                if (currentContract) {
                    // Prefers the run's reply and falls back to its error text when the reply is
                    // blank.
                    item.optString("reply").ifBlank { item.optString("error") }
                } else {
                    item.optString("detail")
                }
            )
        }
        for (index in 0 until monitorArray.length()) {
            val item = monitorArray.getJSONObject(index)
            monitors += if (currentContract) {
                RemoteMonitor(
                    item.optString(""),
                    item.optString("name"),
                    item.optString("status"),
                    item.optString("operationType"),
                    item.optString("targetId"),
                    item.optBoolean("determinate"),
                    item.optDoubleOrNull("progress"),
                    item.optString("outputPath"),
                    item.optString("updatedUtc")
                )
            } else {
                // Older monitors have no progress data, so they are marked indeterminate with null
                // progress and no output path. Status is derived from enabled ("armed" or
                // "disabled"). The first event type, or "event", becomes the operation, and the
                // first trigger key, or blank, becomes the target.
                RemoteMonitor(
                    item.optString(""),
                    item.optString("title"),
                    if (item.optBoolean("enabled")) "armed" else "disabled",
                    parseStrings(item.optJSONArray("eventTypes")).firstOrNull()
                        ?: "event",
                    parseStrings(item.optJSONArray("triggerKeys"))
                        .firstOrNull()
                        .orEmpty(),
                    false,
                    null,
                    "",
                    item.optString("updatedAtUtc")
                )
            }
        }
        for (index in 0 until triggerEventArray.length()) {
            if (currentContract) {
                val item = triggerEventArray.getJSONObject(index)
                triggerEvents += RemoteTaskEvent(
                    item.optString(""),
                    item.optString("timestampUtc"),
                    item.optString("eventType"),
                    item.optString("status"),
                    item.optString("triggerKey"),
                    item.optString("monitorId"),
                    item.optString("targetId"),
                    item.optIntOrNull("frame"),
                    item.optIntOrNull("frameStart"),
                    item.optIntOrNull("frameEnd"),
                    item.optString("outputPath"),
                    item.optString("error")
                )
            } else {
                // Older entries wrap the event in an "event" object, and entries without one are
                // skipped. A missing context becomes an empty object, so its fields read as blank
                // or null.
                val item = triggerEventArray.getJSONObject(index)
                val event = item.optJSONObject("event") ?: continue
                val context = event.optJSONObject("context") ?: JSONObject()
                // Integers found in frameRange supply start and end in order. With fewer than two
                // numbers, getOrNull leaves the missing ends null.
                val frameRange = Regex("")
                    .findAll(context.optString("frameRange"))
                    .mapNotNull { it.value.toIntOrNull() }
                    .toList()
                triggerEvents += RemoteTaskEvent(
                    event.optString("eventId"),
                    event.optString("occurredAtUtc"),
                    event.optString("eventType"),
                    event.optString("status"),
                    event.optString("triggerKey"),
                    "",
                    context.optString("nodePath"),
                    context.optIntOrNull("frame"),
                    frameRange.getOrNull(0),
                    frameRange.getOrNull(1),
                    parseStrings(context.optJSONArray("outputPaths")).firstOrNull().orEmpty(),
                    ""
                )
            }
        }
        RemoteSchedulerSnapshot(schedules, runs, monitors, triggerEvents)
    }

    /**
     * Blank outputPath and currentUnit become null. progressPercent is null when the key is absent
     * or JSON null, so a real 0 stays distinguishable.
     */
    suspend fun monitoring(): List<RemoteMonitoringJob> = withContext(Dispatchers.IO) {
        val jobs = signedRequest("GET", "/v1/remote/monitoring", null).optJSONArray("jobs")
            ?: JSONArray()
        buildList {
            for (index in 0 until jobs.length()) {
                val item = jobs.getJSONObject(index)
                add(
                    RemoteMonitoringJob(
                        item.optString(""),
                        item.optString("name"),
                        item.optString("nodePath"),
                        item.optString("outputPath").takeUnless(String::isBlank),
                        item.optString("status"),
                        item.optString("currentUnit").takeUnless(String::isBlank),
                        item.takeIf { it.has("progressPercent") && !it.isNull("progressPercent") }
                            ?.optInt("progressPercent"),
                        item.optString("details"),
                        item.optString("updatedAtUtc")
                    )
                )
            }
        }
    }

    suspend fun deleteMonitoringJob(id: String): JSONObject = withContext(Dispatchers.IO) {
        // The id must be exactly 32 letters or digits before it is put into the request path.
        require(id.length == 32 && id.all(Char::isLetterOrDigit)) {
            "Invalid monitoring job."
        }
        signedRequest("POST", "/v1/remote/monitoring/$id/delete", null)
    }

    /**
     * A missing title falls back to ProductProfile.name, and a blank createdUtc falls back to
     * createdAtUtc.
     */
    suspend fun notifications(): List<RemoteNotification> = withContext(Dispatchers.IO) {
        val deliveries = signedRequest("GET", "/v1/remote/notifications", null)
            .optJSONArray("deliveries") ?: JSONArray()
        buildList {
            for (index in 0 until deliveries.length()) {
                val item = deliveries.getJSONObject(index)
                add(
                    RemoteNotification(
                        item.optString(""),
                        item.optString("title", ProductProfile.name),
                        item.optString("body"),
                        item.optString("lifecycle"),
                        item.optString("createdUtc").ifBlank {
                            item.optString("createdAtUtc")
                        }
                    )
                )
            }
        }
    }

    suspend fun acknowledgeNotification(deliveryId: String): JSONObject =
        withContext(Dispatchers.IO) {
            // The delivery id is matched against a pattern before it is appended to the path.
            require(Regex("").matches(deliveryId)) {
                "Invalid notification delivery."
            }
            signedRequest("POST", "/v1/remote/notifications/" + deliveryId + "", null)
        }

    /**
     * The manifest must name this product. The mode is read from a context nested inside context
     * when present, otherwise from the top-level context, and defaults to "UNKNOWN".
     */
    suspend fun controls(): RemoteControlManifest = withContext(Dispatchers.IO) {
        val response = signedRequest("GET", "/v1/remote/controls/manifest", null)
        val product = response.optString("productId")
        require(product == ProductProfile.id) {
            "Control manifest product mismatch."
        }
        val context = response.optJSONObject("context")?.optJSONObject("context")
            ?: response.optJSONObject("context")
            ?: JSONObject()
        val controls = response.optJSONArray("controls") ?: JSONArray()
        val iconManifest = response.optJSONObject("icons")
        val icons = iconManifest?.optJSONArray("entries") ?: JSONArray()
        // Maps each icon token to its path and hash. Entries that are not objects, or whose token,
        // path or hash fails its pattern, are left out, so the controls using them get null icon
        // fields.
        val iconMap = buildMap {
            for (index in 0 until icons.length()) {
                val item = icons.optJSONObject(index) ?: continue
                val token = item.optString("token")
                val path = item.optString("relativePath")
                val hash = item.optString("contentHash")
                if (
                    Regex("").matches(token) &&
                    Regex("").matches(path) &&
                    Regex("").matches(hash)
                ) {
                    put(token, path to hash)
                }
            }
        }
        // Each control defaults to revision "1" and enabled true. acceptsValues is true when
        // arguments.required lists at least one entry.
        RemoteControlManifest(
            product,
            context.optString("mode", "UNKNOWN"),
            buildList {
                for (index in 0 until controls.length()) {
                    val item = controls.getJSONObject(index)
                    val arguments = item.optJSONObject("arguments") ?: JSONObject()
                    val icon = iconMap[item.optString("iconToken")]
                    add(
                        RemoteControl(
                            item.optString(""),
                            item.optString("label"),
                            item.optString("category"),
                            item.optString("subcategory"),
                            item.optString("iconToken"),
                            item.optString("revision", "1"),
                            item.optBoolean("enabled", true),
                            (arguments.optJSONArray("required")?.length() ?: 0) > 0,
                            icon?.first,
                            icon?.second
                        )
                    )
                }
            }
        )
    }

    /**
     * Returns how many icons were downloaded, and 0 when there is no cache. distinctBy on iconHash
     * means each hash is fetched at most once per call. A failing download throws out of the loop
     * before prune runs.
     */
    suspend fun cacheMissingControlIcons(
        manifest: RemoteControlManifest,
        maximum: Int = 4
    ): Int = withContext(Dispatchers.IO) {
        val cache = iconCache ?: return@withContext 0
        var fetched = 0
        for (control in manifest.controls.distinctBy { it.iconHash }) {
            val iconPath = control.iconPath ?: continue
            val hash = control.iconHash ?: continue
            // Already-cached hashes cost no request and do not count towards the limit.
            if (cache.find(hash) != null) {
                continue
            }
            // Each icon download is capped at 262,144 bytes (256 KiB), the same upper bound
            // validPng enforces.
            val bytes = signedBytes("/v1/remote/controls/icons/$iconPath", 262_144)
            cache.put(hash, bytes)
            fetched++
            if (fetched >= maximum.coerceIn(1, 8)) {
                break
            }
        }
        // prune receives the set of hashes the manifest still references.
        cache.prune(manifest.controls.mapNotNull { it.iconHash }.toSet())
        fetched
    }

    /**
     * Looks only in the local cache and never downloads. The result is null when the control has
     * no hash, there is no cache, or the hash is not cached.
     */
    fun cachedControlIcon(control: RemoteControl): File? =
        control.iconHash?.let { iconCache?.find(it) }

    /**
     * Disabled controls are refused locally. The control's revision is sent along with its id and
     * the values.
     */
    suspend fun invokeControl(
        control: RemoteControl,
        values: JSONObject = JSONObject()
    ): JSONObject = withContext(Dispatchers.IO) {
        require(control.enabled) {
            "Control is disabled in the current ${ProductProfile.name} context."
        }
        signedRequest(
            "POST", "/v1/remote/controls/invoke",
            JSONObject()
                .put("controlId", control.id)
                .put("revision", control.revision)
                .put("values", values)
        )
    }

    /**
     * Reads the stored settings on each call, so a new pairing takes effect on the next request.
     * Null stored routes become blank strings before execute.
     */
    private fun signedRequest(
        method: String,
        path: String,
        body: JSONObject?
    ): JSONObject {
        val settings = store.read()
        check(settings.paired) {
            "Pair this phone from the Remote page first."
        }
        return request(
            settings.endpoint, method, path, body, settings,
            settings.routeAddress.orEmpty(), settings.routeAddressV6.orEmpty()
        )
    }

    /**
     * Downloads raw icon bytes rather than JSON. Both the request path and the returned bytes must
     * pass their checks, or an IllegalArgumentException is thrown.
     */
    private fun signedBytes(path: String, maximumBytes: Int): ByteArray {
        val settings = store.read()
        check(settings.paired) {
            "Pair this phone from the Remote page first."
        }
        // Accepts, for example, /v1/remote/controls/icons/abc123/32/2/1/PLAY_ICON.png: a 6–80
        // character token, one of the listed sizes, a scale of 1–4, a literal 1, then an uppercase
        // name.
        require(
            Regex(
                "/v1/remote/controls/icons/[A-Za-z0-9._-]{6,80}/" +
                        "(?:16|24|32|48|64|96|128)/(?:1|2|3|4)/1/[A-Z][A-Z0-9_]{0,79}\\.png"
            ).matches(path)
        ) {
            "Invalid control icon path."
        }
        val payload = execute(
            settings.endpoint, "GET", path, ByteArray(0), settings, settings.routeAddress,
            settings.routeAddressV6, maximumBytes, "image/png"
        )
        require(validPng(payload)) {
            "Invalid control icon response."
        }
        return payload
    }

    /**
     * Sends JSON with a reply cap of 2,097,152 bytes (2 MiB). A reply that is not a JSON object
     * becomes an "invalid_remote_response" error.
     */
    private fun request(
        endpoint: String,
        method: String,
        path: String,
        body: JSONObject?,
        settings: ConnectionSettings?,
        routeAddress: String?,
        routeAddressV6: String?,
    ): JSONObject {
        val payload = body?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        val bytes = execute(
            endpoint, method, path, payload, settings, routeAddress, routeAddressV6,
            maximumBytes = 2_097_152, accept = "application/json"
        )
        val response = try {
            JSONObject(bytes.toString(Charsets.UTF_8))
        } catch (_: Exception) {
            error("invalid_remote_response")
        }
        if (!response.optBoolean("", true)) {
            error(response.optString("error", "remote_request_failed"))
        }
        return response
    }

    /**
     * Builds the attempt list, runs each attempt on its own client, and returns the first
     * successful body. Example: with a VPN network, a v4 route and a blank v6 route, the
     * candidates are [v4, blank], giving four attempts: (net, v4), (net, blank), (direct, v4),
     * (direct, blank).
     */
    private fun execute(
        endpoint: String,
        method: String,
        path: String,
        payload: ByteArray,
        settings: ConnectionSettings?,
        routeAddress: String?,
        routeAddressV6: String?,
        maximumBytes: Int,
        accept: String
    ): ByteArray {
        val url = endpoint.trimEnd(*charArrayOf()) + path
        // When the store has no such network, only direct attempts are made.
        val tailnetNetwork = store.privateVpnNetwork()
        val routeCandidates = listOf(routeAddress, routeAddressV6, "").distinct()
        // Routes over the private VPN network are tried first, then the same routes without it.
        val attempts = buildList {
            tailnetNetwork?.let { network ->
                routeCandidates.forEach { route -> add(network to route) }
            }
            routeCandidates.forEach { route -> add(null to route) }
        }.distinct()
        var connectionFailure: Exception? = null
        attempts.forEachIndexed { index, attempt ->
            val (network, route) = attempt
            Log.i(
                "fAI-Remote",
                "Tailnet attempt ${index + 1}/${attempts.size}: route=${
                    if (route.isNullOrBlank()) "MagicDNS" else "numeric"
                }" + "" + (network != null)
            )
            // A fresh client is built for each attempt because the DNS resolver and socket factory
            // depend on that attempt's route and network. Blank routes get a 12-second connect
            // timeout and numeric routes 8 seconds; reads may take up to 300 seconds.
            val builder = OkHttpClient.Builder()
                .connectTimeout(if (route.isNullOrBlank()) 12 else 8, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .dns(
                    TailnetDns(
                        Uri.parse(url).host.orEmpty(),
                        route.orEmpty(),
                        network
                    )
                )
            // Binding the socket factory makes every connection of this attempt use the VPN
            // network.
            if (network != null) {
                builder.socketFactory(network.socketFactory)
            }
            val client = builder.build()
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("Accept", accept)
                    .apply {
                        // Only calls with settings are signed; the pairing request carries none.
                        if (settings != null) {
                            applySignatureHeaders(this, method, path, payload, settings)
                        }
                        if (payload.isNotEmpty()) {
                            header("Content-Type", "application/json; charset=utf-8")
                        }
                        // OkHttp requires a body for POST, so an empty payload is sent as a
                        // zero-length body with no media type.
                        when (method) {
                            "GET" -> get()
                            "POST" -> post(
                                (if (payload.isEmpty()) {
                                    null
                                } else {
                                    payload.toRequestBody("application/json; charset=utf-8".toMediaType())
                                }) ?: ByteArray(0).toRequestBody(null)
                            )

                            else -> method(
                                method,
                                if (payload.isEmpty()) null else payload.toRequestBody(
                                    "application/json; charset=utf-8".toMediaType()
                                )
                            )
                        }
                    }
                    .build()
                // use closes the response on every path. The body is read with its size cap before
                // the status check, so an error reply's own error field can become the exception
                // message.
                client.newCall(request).execute().use { response ->
                    val result = readBounded(response, maximumBytes)
                    if (!response.isSuccessful) {
                        val message = try {
                            JSONObject(result.toString(Charsets.UTF_8))
                                .optString("error", "remote_request_failed")
                        } catch (_: Exception) {
                            "remote_request_failed"
                        }
                        error(message)
                    }
                    return result
                }
            } catch (exception: Exception) {
                // Only transport failures move on to the next attempt; the first one is reported.
                if (
                    exception is ConnectException ||
                    exception is SocketTimeoutException ||
                    exception is UnknownHostException ||
                    exception is NoRouteToHostException
                ) {
                    // Only the first transport failure is kept, so the error reported is from the
                    // preferred attempt.
                    if (connectionFailure == null) {
                        connectionFailure = exception
                    }
                    // After the last attempt fails this way, that first failure is rethrown.
                    if (index == attempts.lastIndex) {
                        throw connectionFailure!!
                    }
                    return@forEachIndexed
                }
                // Non-transport errors are thrown at once without trying other routes, including
                // HTTP errors and oversized replies.
                throw exception
            }
        }
        throw connectionFailure ?: IllegalStateException("remote_request_failed")
    }

    /**
     * Rejects a declared length above the cap before reading anything; -1 means the length is
     * unknown. Otherwise it counts bytes while reading in 16 KiB chunks. Example: with a cap of
     * 262,144 and an unknown length, reading stops with an error once the next chunk would pass
     * 262,144. A null body yields an empty array.
     */
    private fun readBounded(
        response: Response,
        maximumBytes: Int
    ): ByteArray {
        val body = response.body ?: return ByteArray(0)
        if (body.contentLength() > maximumBytes && body.contentLength() >= 0) {
            throw IllegalArgumentException("remote_response_oversized")
        }
        val output = ByteArrayOutputStream()
        body.byteStream().use { input ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) {
                    break
                }
                if (output.size() + read > maximumBytes) {
                    throw IllegalArgumentException("remote_response_oversized")
                }
                output.write(buffer, 0, read)
            }
        }
        return output.toByteArray()
    }

    /**
     * Signs method, path, seconds timestamp, a fresh 24-byte random nonce and a SHA-256 hash of
     * the exact body bytes, joined by newlines. The path excludes the host, and a GET hashes empty
     * input. Any change to the body or path after this point would no longer match the signature.
     */
    private fun applySignatureHeaders(
        builder: Request.Builder,
        method: String,
        path: String,
        body: ByteArray,
        settings: ConnectionSettings,
    ) {
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val nonceBytes = ByteArray(24)
        SecureRandom().nextBytes(nonceBytes)
        val nonce = nonceBytes.joinToString("") { "".format(Locale.US, it) }
        val bodyHash = MessageDigest.getInstance("SHA-256")
            .digest(body)
            .joinToString("") { "".format(Locale.US, it) }
        val canonical = listOf(method, path, timestamp, nonce, bodyHash)
            .joinToString("\n")
            .toByteArray(Charsets.UTF_8)
        builder.header("Authorization", "Bearer ${settings.token}")
        builder.header("X-FAI-Remote-Device", settings.deviceId)
        builder.header("X-FAI-Remote-Timestamp", timestamp)
        builder.header("X-FAI-Remote-Nonce", nonce)
        builder.header("X-FAI-Remote-Signature", DeviceIdentity.sign(canonical))
    }

    /**
     * A missing role defaults to "assistant", which initializedChat then counts as an existing
     * assistant reply.
     */
    private fun parseEvents(source: JSONArray): List<RemoteChatEvent> = buildList {
        for (index in 0 until source.length()) {
            val item = source.getJSONObject(index)
            add(
                RemoteChatEvent(
                    item.optString("role", "assistant"),
                    item.optString("content"),
                    item.optString("timestamp")
                )
            )
        }
    }

    /**
     * A null array gives an empty list, so callers can use firstOrNull directly.
     */
    private fun parseStrings(source: JSONArray?): List<String> = buildList {
        if (source != null) {
            for (index in 0 until source.length()) {
                add(source.optString(index))
            }
        }
    }

}

/**
 * Walks the PNG chunks, each laid out as a 4-byte length, 4-byte type, the data and a 4-byte CRC
 * over type plus data. It enforces IHDR first, one optional PLTE, contiguous IDAT and IEND exactly
 * at the end. It then inflates the image data and checks its size and each row's filter byte. Any
 * malformed input returns false rather than throwing.
 */
fun validPng(bytes: ByteArray): Boolean {
    if (bytes.size !in 57..262_144 ||
        !bytes.copyOfRange(0, 8).contentEquals(
            byteArrayOf(
                0x89.toByte(),
                'P'.code.toByte(),
                'N'.code.toByte(),
                'G'.code.toByte(),
                '\r'.code.toByte(),
                '\n'.code.toByte(),
                0x1A,
                '\n'.code.toByte(),
            ),
        )
    ) return false
    var offset = 8
    var sawHeader = false
    var sawData = false
    var dataEnded = false
    var sawEnd = false
    var width = 0L
    var height = 0L
    var bitDepth = -1
    var colorType = -1
    var interlace = -1
    var sawPalette = false
    val compressed = ByteArrayOutputStream()
    while (offset < bytes.size) {
        // Each chunk needs at least 12 bytes for length, type and CRC.
        if (bytes.size - offset < 12) return false
        val length = pngUInt(bytes, offset)
        // The length is read unsigned into a Long, so a huge value is rejected here instead of
        // overflowing the offset arithmetic.
        if (length > 262_144 || length > bytes.size.toLong() - offset - 12) return false
        val chunkLength = length.toInt()
        val type = bytes.copyOfRange(offset + 4, offset + 8)
        // Chunk type bytes must be ASCII letters A–Z or a–z.
        if (!type.all { it.toInt().and(0xFF) in 65..90 || it.toInt().and(0xFF) in 97..122 }) return false
        val crc = CRC32().apply {
            update(bytes, offset + 4, chunkLength + 4)
        }.value
        if (crc != pngUInt(bytes, offset + 8 + chunkLength)) return false
        val name = String(type, Charsets.US_ASCII)
        // Nothing may come before IHDR.
        if (!sawHeader && name != "IHDR") return false
        when (name) {
            "IHDR" -> {
                // IHDR data layout: width at 0, height at 4, bit depth at 8, colour type at 9,
                // then compression, filter and interlace methods at 10–12. Data starts at offset +
                // 8.
                if (sawHeader || chunkLength != 13 || offset != 8) return false
                width = pngUInt(bytes, offset + 8)
                height = pngUInt(bytes, offset + 12)
                bitDepth = bytes[offset + 16].toInt().and(0xFF)
                colorType = bytes[offset + 17].toInt().and(0xFF)
                interlace = bytes[offset + 20].toInt().and(0xFF)
                // Only the bit depths PNG allows for each colour type pass. For example, palette
                // images (type 3) cannot be 16-bit.
                val validDepth = when (colorType) {
                    0 -> bitDepth in setOf(1, 2, 4, 8, 16)
                    2, 4, 6 -> bitDepth in setOf(8, 16)
                    3 -> bitDepth in setOf(1, 2, 4, 8)
                    else -> false
                }
                // Both dimensions must be 1–4096, compression and filter methods must be 0, and
                // interlacing is refused.
                if (width !in 1..4096L || height !in 1..4096L || !validDepth ||
                    bytes[offset + 18].toInt() != 0 || bytes[offset + 19].toInt() != 0 || interlace != 0
                ) return false
                sawHeader = true
            }
            "PLTE" -> {
                // The palette must come before image data and hold 1–256 three-byte entries.
                // Greyscale types 0 and 4 cannot have one.
                if (!sawHeader || sawPalette || sawData || chunkLength !in 3..768 ||
                    chunkLength % 3 != 0 || colorType in setOf(0, 4)
                ) return false
                sawPalette = true
            }
            "IDAT" -> {
                // IDAT chunks must be non-empty and must not resume after another chunk. Their
                // combined size is capped at 262,144 bytes.
                if (!sawHeader || sawEnd || dataEnded || chunkLength == 0 ||
                    compressed.size().toLong() + chunkLength > 262_144
                ) return false
                compressed.write(bytes, offset + 8, chunkLength)
                sawData = true
            }
            "IEND" -> {
                // IEND must be empty, follow image data, end exactly at the last byte, and a
                // palette image needs its PLTE.
                if (!sawHeader || !sawData || sawEnd || chunkLength != 0 ||
                    (colorType == 3 && !sawPalette) || offset + 12 != bytes.size
                ) return false
                sawEnd = true
            }
            else -> {
                // Image data must be contiguous; any other chunk closes the IDAT run.
                if (sawData) dataEnded = true
                // Unknown chunks whose first letter is uppercase are refused; lowercase-initial
                // ones are skipped.
                if (type[0].toInt().and(0xFF) in 65..90) return false
            }
        }
        offset += chunkLength + 12
    }
    // A stream lacking IHDR, IDAT or IEND is rejected even though the loop ended cleanly.
    if (!sawHeader || !sawData || !sawEnd || offset != bytes.size) return false
    val samples = when (colorType) { 0 -> 1; 2 -> 3; 3 -> 1; 4 -> 2; 6 -> 4; else -> return false }
    // Bytes per row, rounded up. Example: a 32-pixel-wide RGBA image at depth 8 gives (32·4·8 +
    // 7)/8 = 128.
    val rowBytes = (width * samples * bitDepth + 7) / 8
    // Each row is preceded by one filter byte, so a 32×32 RGBA image must inflate to exactly
    // 32·129 = 4128 bytes.
    val expected = height * (rowBytes + 1)
    if (expected !in 1..2_097_152L) return false
    val expectedBytes = expected.toInt()
    // The one spare byte makes surplus data visible as filled exceeding expectedBytes.
    val decompressed = ByteArray(expectedBytes + 1)
    val inflater = Inflater()
    try {
        inflater.setInput(compressed.toByteArray())
        var filled = 0
        while (!inflater.finished() && filled < decompressed.size) {
            val read = inflater.inflate(decompressed, filled, decompressed.size - filled)
            // An inflate call returning 0 bytes while input or a dictionary is needed means
            // truncated or unsupported data.
            if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) return false
            if (read == 0 && !inflater.finished()) return false
            filled += read
        }
        // Succeeds only on an exact size match with no compressed bytes left over, and every row's
        // filter byte in 0–4.
        return filled == expectedBytes && inflater.finished() && inflater.remaining == 0 &&
            (0 until height.toInt()).all { (decompressed[it * (rowBytes.toInt() + 1)].toInt().and(0xFF)) <= 4 }
    } catch (e: DataFormatException) {
        return false
    } finally {
        // end() frees the Inflater's native memory on every path.
        inflater.end()
    }
}

/**
 * Reads a big-endian unsigned 32-bit value into a Long, so for example bytes 00 00 01 00 give 256
 * and bytes above 0x7F in the first position stay positive.
 */
private fun pngUInt(bytes: ByteArray, offset: Int): Long =
    (bytes[offset].toLong().and(0xFF) shl 24) or
        (bytes[offset + 1].toLong().and(0xFF) shl 16) or
        (bytes[offset + 2].toLong().and(0xFF) shl 8) or
        bytes[offset + 3].toLong().and(0xFF)

/**
 * Returns null for an absent or JSON-null key instead of optInt's 0.
 */
internal fun JSONObject.optIntOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

/**
 * Returns null for an absent or JSON-null key instead of optDouble's fallback.
 */
internal fun JSONObject.optDoubleOrNull(key: String): Double? =
    if (has(key) && !isNull(key)) optDouble(key) else null
