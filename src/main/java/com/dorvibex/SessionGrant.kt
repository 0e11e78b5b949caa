/*
 * Immutable value bundling a session id with its URL, token and room, compared by value across all
 * four fields.
 */
package com.dorvibex

data class SessionGrant(
    val sessionId: String,
    val livekitUrl: String,
    val token: String,
    val room: String,
)
