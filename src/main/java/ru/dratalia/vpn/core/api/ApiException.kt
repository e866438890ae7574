/*
 * Exception carrying a message and numeric code, which is -1 when omitted.
 */
package ru.dratalia.vpn.core.api

class ApiException(message: String, val code: Int = -1) : Exception(message)
