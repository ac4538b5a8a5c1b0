// Stand-in for the password mail server behind Common.mail_URL, which can't be had here (loopback HTTP).
package com.jalveria.VideoLock.host

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Stand-in for the password mail server behind Common.mail_URL, which can't be had here: an HTTP server on
 * 127.0.0.1 (ephemeral port) that takes the app's form (`email`, `password`), writes the mail it would send into
 * [outbox] (target/outbox) and answers a JSON `status` made from the input. A missing or malformed address, or a
 * missing password, gets an error status and no mail.
 */
object MailServer {
    val outbox = File("target/outbox")
    private var sent = 0

    val url: String by lazy {
        outbox.mkdirs()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/mail.php") { exchange ->
            val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { "=" in it }
                .associate { it.substringBefore("=").decoded() to it.substringAfter("=").decoded() }
            val answer = answer(form["email"].orEmpty().trim(), form["password"].orEmpty())
            val body = JSONObject().put("status", answer).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        "http://127.0.0.1:${server.address.port}/mail.php"
    }

    private fun String.decoded() = URLDecoder.decode(this, "UTF-8")

    @Synchronized
    private fun answer(email: String, password: String): String = when {
        email.isEmpty() -> "Error: no email address given"
        !Regex("[^@\\s/]+@[^@\\s/]+\\.[^@\\s/]+").matches(email) -> "Error: invalid email address $email"
        password.isEmpty() -> "Error: no password given"
        else -> {
            File(outbox, "mail-${System.currentTimeMillis()}-${++sent}.txt").writeText(
                "To: $email\nSubject: Your Video Lock password\n\nYour Video Lock password is $password\n"
            )
            "Password sent to $email"
        }
    }
}
