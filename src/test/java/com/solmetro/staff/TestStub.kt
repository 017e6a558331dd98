package com.solmetro.staff

import androidx.test.core.app.ApplicationProvider
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.data.StaffUser
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.rules.ExternalResource

/**
 * Starts stubs/staff_server.py once per test JVM on a free port and points the app's server URLs
 * (BuildConfig's settings) at it. Its update manifest starts at the installed version (no update);
 * POST /stub/app-version raises it. Use [signedIn] as a rule ordered before the activity rule.
 */
object TestStub {
    val port: Int = ServerSocket(0).use { it.localPort }
    val base = "http://127.0.0.1:$port"

    init {
        System.setProperty("staff.apiBaseUrl", "$base/sehat-api")
        System.setProperty("staff.updateManifestUrl", "$base/downloads/sehat-staff-version.json")
        System.setProperty("staff.updateApkUrl", "$base/downloads/Sehat-Staff-debug.apk")
    }

    private var process = launch()

    private fun launch(): Process {
        val root = File(System.getProperty("project.root", "."))
        val process = ProcessBuilder("python3", File(root, "stubs/staff_server.py").path, port.toString(), "--version-code", "${BuildConfig.VERSION_CODE}")
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val out = process.inputStream.bufferedReader()
        while (true) {
            val line = out.readLine() ?: error("stub server did not start")
            if (line.startsWith("listening")) break
        }
        Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
        return process
    }

    /** Runs [block] with the stub stopped, then starts it again on the same port. */
    fun whileStopped(block: () -> Unit) {
        process.destroy()
        process.waitFor()
        try {
            block()
        } finally {
            process = launch()
        }
    }

    /** Reseeds the stub's state. */
    fun reset() {
        call("POST", "/stub/reset", "{}")
    }

    /** The latest code the stub mailed to [email]. */
    fun otp(email: String): String = JSONObject(call("GET", "/stub/outbox/latest?email=$email", null)).getString("code")

    /** Signs in through the app's own API and session, as the sign-in screen does. */
    fun signIn(email: String, password: String): StaffSession {
        val api = StaffApi()
        val res = runBlocking {
            api.loginStart(email, password)
            api.loginVerify(email, password, otp(email))
        }
        val s = res.getJSONObject("staff")
        val session = StaffSession(ApplicationProvider.getApplicationContext())
        session.token = res.getString("token")
        session.saveUser(StaffUser(s.getString("id"), s.getString("email"), s.getString("displayName"), s.getString("role")))
        return session
    }

    /** A rule that reseeds the stub and, with an [email], signs in before the activity starts. */
    fun signedIn(email: String? = null, password: String = "") = object : ExternalResource() {
        override fun before() {
            reset()
            if (email != null) signIn(email, password)
        }
    }

    /** A plain HTTP call to the stub; [path] starts at the server root. Returns the body. */
    fun call(method: String, path: String, body: String?, token: String? = null): String {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return stream.use { it.bufferedReader().readText() }
    }
}
