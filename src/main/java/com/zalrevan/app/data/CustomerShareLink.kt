/*
 * Normalizes the referral share from the server: the code is trimmed and upper-cased, and the text
 * always carries the link, so a share is never sent without it.
 */
package com.zalrevan.app.data

object CustomerShareLink {
    fun normalize(code: String, shareUrl: String, shareText: String): CustomerReferralShare {
        val cleanCode = code.trim().uppercase()
        val url = shareUrl.trim()
        val text = shareText.trim().ifBlank { "Assine a ZALREVAN com meu código $cleanCode" }
        return CustomerReferralShare(
            code = cleanCode,
            shareUrl = url,
            shareText = if (url.isEmpty() || text.contains(url)) text else "$text $url"
        )
    }
}
