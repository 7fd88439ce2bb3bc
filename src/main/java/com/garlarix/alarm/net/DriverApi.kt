package com.garlarix.alarm.net

import android.content.Context
import android.content.SharedPreferences
import com.garlarix.alarm.BuildConfig
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the driver dashboard at [BASE] the way the browser does. The app signs in like a person
 * does (it reads the login form, posts the username and password, and keeps the session cookies the
 * server hands back), then reports parked locations to /api/parking using that session.
 *
 * The password is only used to log in and is never stored; the session cookies and the username
 * are kept in the app's shared preferences.
 *
 * Conversation with the server:
 *   GET  account.../login/          -> page HTML carrying the form's CSRF token
 *   POST account.../login/          -> leaves the login page when the credentials are accepted
 *   GET  driver.../oidc/authenticate/ -> sets the driver session cookies
 *   POST driver.../api/parking  (JSON, X-CSRFToken) -> {"forwarded": true|false}
 */
object DriverApi {

    private val BASE = BuildConfig.DRIVER_URL
    private val LOGIN = BuildConfig.LOGIN_URL

    /** Description of the last failure, phrased so it can be shown to the driver. */
    @Volatile
    var lastError: String? = null
        private set

    private var prefs: SharedPreferences? = null
    private val cookieStore = ConcurrentHashMap<String, List<Cookie>>()

    // Keeps whatever the server hands back: incoming cookies first, followed by the stored ones
    // whose names were not replaced.
    private val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val existing = cookieStore[url.host] ?: mutableListOf()
            val incomingNames = cookies.map { it.name }.toSet()
            // Incoming cookies go first, so the firstOrNull lookups below see the newest value.
            // For example, existing [sessionid, csrftoken] plus incoming [otsid_a] gives [otsid_a,
            // sessionid, csrftoken], and then sessionid is dropped.
            val merged = (cookies + existing.filter { it.name !in incomingNames }).toMutableList()
            // Once the per-tenant cookies are present, Django's default ones are dropped.
            if (merged.any { it.name.startsWith("otcsrf") }) merged.removeAll { it.name == "csrftoken" }
            if (merged.any { it.name.startsWith("otsid") }) merged.removeAll { it.name == "sessionid" }
            cookieStore[url.host] = merged
            persist(url.host)
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val now = System.currentTimeMillis()
            // Expired cookies stay in the store and are persisted, but are never sent. init drops
            // them on the next restore.
            return cookieStore[url.host].orEmpty().filter { it.expiresAt > now }
        }
    }

    private val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .followRedirects(true)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Restores the persisted cookies once, skipping expired or unreadable ones. */
    fun init(context: Context) {
        // Only the first call takes effect, so later contexts are ignored.
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences("ota_session", Context.MODE_PRIVATE)
        prefs = p
        val now = System.currentTimeMillis()
        listOf(BASE.toHttpUrl().host, LOGIN.toHttpUrl().host).forEach { host ->
            val raw = p.getString("cookielist_$host", null) ?: return@forEach
            // Cookies are parsed against their own host's URL so that domain and path defaults
            // match where they were received.
            val url = if (host == BASE.toHttpUrl().host) BASE.toHttpUrl() else LOGIN.toHttpUrl()
            val loaded = mutableListOf<Cookie>()
            // A damaged stored list is ignored; cookies parsed before the failure are still kept.
            runCatching {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val c = Cookie.parse(url, arr.getString(i)) ?: continue
                    if (c.expiresAt > now) loaded.add(c)
                }
            }
            // An empty result leaves the host absent, so lookups take the null path.
            if (loaded.isNotEmpty()) cookieStore[host] = loaded
        }
    }

    // Stores every cookie of the host so the session survives an app restart.
    private fun persist(host: String) {
        val arr = JSONArray()
        (cookieStore[host] ?: return).forEach { arr.put(it.toString()) }
        // Before init, prefs is null and cookies live only in memory.
        prefs?.edit()?.putString("cookielist_$host", arr.toString())?.apply()
    }

    // The session cookie may be the per-tenant otsid cookie as well as Django's sessionid.
    private fun isSessionCookie(name: String) = name == "sessionid" || name.startsWith("otsid")

    // The CSRF cookie may be the per-tenant otcsrf cookie as well as Django's csrftoken.
    private fun isCsrfCookie(name: String) = name == "csrftoken" || name.startsWith("otcsrf")

    private fun sessionCookie(host: String): Cookie? {
        val now = System.currentTimeMillis()
        val live = (cookieStore[host] ?: return null).filter { isSessionCookie(it.name) && it.expiresAt > now }
        // Prefer the per-tenant otsid cookie over Django's sessionid when both are present.
        return live.firstOrNull { it.name != "sessionid" } ?: live.firstOrNull()
    }

    private fun csrfToken(): String? {
        val host = BASE.toHttpUrl().host
        val now = System.currentTimeMillis()
        val live = (cookieStore[host] ?: return null).filter { isCsrfCookie(it.name) && it.expiresAt > now }
        // Prefer the per-tenant otcsrf token over Django's csrftoken when both are present.
        return (live.firstOrNull { it.name != "csrftoken" } ?: live.firstOrNull())?.value
    }

    fun isSignedIn(): Boolean = sessionCookie(BASE.toHttpUrl().host) != null

    fun getUsername(): String? = prefs?.getString("username", null)

    /** Drops the session and everything stored with it. */
    fun signOut() {
        cookieStore.clear()
        // This also removes the stored username, since it shares the same preferences file.
        prefs?.edit()?.clear()?.apply()
    }

    /** Logs in with a username and password. Returns whether the driver is now signed in. */
    fun signIn(username: String, password: String): Boolean {
        lastError = null
        return try {
            signInInner(username, password)
        } catch (t: Throwable) {
            // Any throwable, including one thrown while reading a body, ends as false with a
            // message.
            lastError = "Network error (${t.javaClass.simpleName}): ${t.message ?: "no detail"}"
            false
        }
    }

    private fun signInInner(username: String, password: String): Boolean {
        val loginUrl = "$LOGIN/login/"
        // 1) Fetch the login form for its CSRF token.
        val page = client.newCall(Request.Builder().url(loginUrl).build()).execute()
        // The status is captured before close so it can appear in the error text.
        val pageStatus = page.code
        val pageHtml = page.body?.string().orEmpty()
        page.close()
        val csrf = Regex("""name=["']csrfmiddlewaretoken["']\s+value=["']([^"']+)["']""")
            .find(pageHtml)?.groupValues?.get(1)
        if (csrf == null) {
            lastError = "Sign-in page didn't load a form (HTTP $pageStatus)."
            return false
        }

        // 2) Post the credentials as Django's login form does, following redirects.
        val resp = client.newCall(
            Request.Builder()
                .url(loginUrl)
                .post(
                    FormBody.Builder()
                        .add("username", username)
                        .add("password", password)
                        .add("csrfmiddlewaretoken", csrf)
                        .add("next", "/")
                        .build()
                )
                .header("Referer", loginUrl)
                .header("Origin", LOGIN)
                .build()
        ).execute()
        // Ending up on the login page again means the sign-in was rejected.
        val rejected = resp.request.url.encodedPath.startsWith("/login")
        // The final URL and status come from the response after redirects. 403 is reported as
        // blocked rather than as bad credentials.
        val postStatus = resp.code
        resp.close()
        if (rejected) {
            lastError = if (postStatus == 403) {
                "Sign-in was blocked (HTTP 403)."
            } else {
                "Username or password not accepted."
            }
            return false
        }

        // 3) Exchange the account login for a driver session.
        client.newCall(Request.Builder().url("$BASE/oidc/authenticate/?next=/").build()).execute().close()

        if (!isSignedIn()) {
            lastError = "Signed in, but the driver session did not start."
            return false
        }
        // 4) Best-effort request to /api/me; its failure does not affect the sign-in.
        runCatching { client.newCall(Request.Builder().url("$BASE/api/me").build()).execute().close() }

        // The username is saved only after the driver session is confirmed.
        prefs?.edit()?.putString("username", username)?.apply()
        return true
    }

    /**
     * Reports a location: as a completed rest when [completedRest] is given, otherwise as a dwell.
     * True when the server forwarded it.
     */
    fun postParking(probeId: String, lat: Double, lon: Double, completedRest: String? = null): Boolean {
        // No request is made without a live session cookie, and lastError is left unchanged in
        // that case.
        if (!isSignedIn()) return false
        val body = JSONObject().put("probe_id", probeId).apply {
            // A blank rest kind is treated like null, so the point is sent as a dwell:
            // {"probe_id":…, "dwells":[{"lat":…, "lon":…}]}.
            if (completedRest.isNullOrBlank()) {
                put("dwells", JSONArray().put(JSONObject().put("lat", lat).put("lon", lon)))
            } else {
                put("rests", JSONArray().put(JSONObject().put("lat", lat).put("lon", lon).put("kind", completedRest)))
            }
        }
        val builder = Request.Builder()
            .url("$BASE/api/parking")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .header("Referer", "$BASE/")
            .header("Origin", BASE)
        // The header is left out when no unexpired CSRF cookie is stored for BASE.
        csrfToken()?.let { builder.header("X-CSRFToken", it) }
        return try {
            client.newCall(builder.build()).execute().use { r ->
                if (r.code == 401) {
                    lastError = "Signed out."
                    return false
                }
                if (r.code == 402) {
                    lastError = "Driver access is not active."
                    return false
                }
                // A null body counts as an empty object. An empty or non-JSON body throws, which
                // the catch below turns into false.
                val out = JSONObject(r.body?.string() ?: "{}")
                // Both a 2xx status and "forwarded": true are required. A missing key counts as
                // not forwarded.
                r.isSuccessful && out.optBoolean("forwarded", false)
            }
        } catch (t: Throwable) {
            // The message may be null, which leaves lastError null.
            lastError = t.message
            false
        }
    }
}
