/*
 * A card / automatic-PIX checkout returned by cardAction("checkout"): the page to open, the
 * reference that its status is asked by, and the price per renewal period. parse throws on a reply
 * without a usable url, reference or amount.
 */
package com.zalrevan.app.data

import com.google.gson.JsonObject

class CardCheckout(val url: String, val reference: String, val amount: Double, val months: Int) {
    companion object {
        fun parse(json: JsonObject): CardCheckout {
            val url = json.get("url").asString.trim()
            require(url.startsWith("https://") || url.startsWith("http://")) { "invalid_checkout_url" }
            val reference = json.get("reference").asString.trim()
            require(reference.isNotEmpty()) { "invalid_checkout_reference" }
            return CardCheckout(
                url = url,
                reference = reference,
                amount = json.get("amount").asDouble.also { require(it > 0.0) { "invalid_checkout_amount" } },
                months = (json.get("months")?.asInt ?: 1).coerceAtLeast(1)
            )
        }
    }
}
