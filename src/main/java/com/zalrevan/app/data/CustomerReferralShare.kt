/*
 * The customer's referral code with the link and the text to share it.
 */
package com.zalrevan.app.data

data class CustomerReferralShare(val code: String, val shareUrl: String, val shareText: String)
