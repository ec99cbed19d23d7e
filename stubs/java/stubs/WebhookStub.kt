// Stand-in for the newsletter webhook (https://newsletter.example/subscribe, reached through
// stubs/hosts and the local HTTPS server): it records each subscriber's email and answers 200;
// GET lists the emails recorded so far.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

class WebhookStub : HttpHandler {
    private val emails = mutableListOf<String>()

    override fun handle(exchange: HttpExchange) = synchronized(emails) {
        if (exchange.requestMethod == "POST") {
            val body = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
            val email = body.get("email")?.asString.orEmpty()
            if (email.isEmpty()) return exchange.send(400, json("status" to "error", "message" to "email missing"))
            emails.add(email)
            exchange.send(200, json("status" to "subscribed"))
        } else {
            exchange.send(200, Gson().toJsonTree(emails))
        }
    }
}
