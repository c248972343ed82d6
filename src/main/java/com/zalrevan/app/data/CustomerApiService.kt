/*
 * Retrofit declaration of the customer API: each suspend method maps to one HTTP endpoint, taking
 * or returning Gson JSON objects. Sign-up, verification, password, login, attribution and most
 * Google pilot calls send no Authorization header. Account, billing and trial calls require one,
 * passed through unchanged.
 */
package com.zalrevan.app.data

import com.google.gson.JsonObject

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Paths lack a leading slash, so Retrofit resolves them relative to the base URL, whose path must
 * therefore end with a slash. Each call returns a Response rather than throwing on error statuses,
 * so callers must check isSuccessful before reading the body.
 */
interface CustomerApiService {
    @POST("api/v1/customer/register")
    suspend fun register(@Body body: JsonObject): Response<JsonObject>

    @POST("api/v1/customer/verification/resend")
    suspend fun resendVerification(@Body body: JsonObject): Response<JsonObject>

    @POST("api/v1/customer/verification/whatsapp-status")
    suspend fun whatsappStatus(@Body body: JsonObject): Response<JsonObject>

    @POST("api/v1/customer/verification/confirm")
    suspend fun confirmVerification(@Body body: JsonObject): Response<JsonObject>

    @POST("api/v1/customer/password/request")
    suspend fun passwordRequest(@Body body: JsonObject): Response<JsonObject>

    @POST("api/v1/customer/password/confirm")
    suspend fun passwordConfirm(@Body body: JsonObject): Response<JsonObject>

    @POST("api/v1/customer/login")
    suspend fun login(@Body body: JsonObject): Response<JsonObject>

    @POST("api/v1/customer/app-attribution/resolve")
    suspend fun appAttribution(@Body body: JsonObject): Response<JsonObject>

    @POST("api/v1/customer/google-pilot/challenge")
    suspend fun googleChallenge(@Body body: JsonObject): Response<JsonObject>

    /**
     * This is the only Google pilot step that sends an Authorization header.
     */
    @POST("api/v1/customer/google-pilot/device")
    suspend fun googleDevice(
        @Header("Authorization") authorization: String,
        @Body body: JsonObject
    ): Response<JsonObject>

    @POST("api/v1/customer/google-pilot/complete")
    suspend fun googleComplete(@Body body: JsonObject): Response<JsonObject>

    @POST("api/v1/customer/google-pilot/exchange")
    suspend fun googleExchange(@Body body: JsonObject): Response<JsonObject>

    /**
     * Omitting the body sends an empty JSON object through the Kotlin default argument, not a
     * request without a body.
     */
    @POST("api/v1/customer/logout")
    suspend fun logout(
        @Header("Authorization") authorization: String,
        @Body body: JsonObject = JsonObject()
    ): Response<JsonObject>

    @GET("api/v1/customer/access")
    suspend fun access(
        @Header("Authorization") authorization: String
    ): Response<JsonObject>

    /**
     * The fixed trialPolicy query parameter is sent with every subscription request; callers
     * cannot change or drop it.
     */
    @GET("api/v1/customer/subscription?trialPolicy=5h")
    suspend fun subscription(
        @Header("Authorization") authorization: String
    ): Response<JsonObject>

    @POST("api/v1/customer/notice-ack")
    suspend fun noticeAck(
        @Header("Authorization") authorization: String,
        @Body body: JsonObject
    ): Response<JsonObject>

    /**
     * Retrofit URL-encodes the action string into the path segment, so a value containing a slash
     * does not add a path level.
     */
    @POST("api/v1/customer/mobile-card/{action}")
    suspend fun cardAction(
        @Header("Authorization") authorization: String,
        @Path("action") action: String,
        @Body body: JsonObject
    ): Response<JsonObject>

    @GET("api/v1/customer/plans")
    suspend fun plans(
        @Header("Authorization") authorization: String
    ): Response<JsonObject>

    @POST("api/v1/customer/payment")
    suspend fun createPayment(
        @Header("Authorization") authorization: String,
        @Body body: JsonObject
    ): Response<JsonObject>

    /**
     * The payment id is URL-encoded into the path in the same way.
     */
    @GET("api/v1/customer/payments/{paymentId}/status")
    suspend fun paymentStatus(
        @Header("Authorization") authorization: String,
        @Path("paymentId") paymentId: String
    ): Response<JsonObject>

    @POST("api/v1/customer/trial-challenge")
    suspend fun trialChallenge(
        @Header("Authorization") authorization: String,
        @Body body: JsonObject = JsonObject()
    ): Response<JsonObject>

    @POST("api/v1/customer/trial/retry")
    suspend fun retryTrial(
        @Header("Authorization") authorization: String,
        @Body body: JsonObject = JsonObject()
    ): Response<JsonObject>

    @POST("api/v1/customer/coupon")
    suspend fun coupon(
        @Header("Authorization") authorization: String,
        @Body body: JsonObject
    ): Response<JsonObject>

    @POST("api/v1/customer/referral")
    suspend fun referral(
        @Header("Authorization") authorization: String,
        @Body body: JsonObject = JsonObject()
    ): Response<JsonObject>
}
