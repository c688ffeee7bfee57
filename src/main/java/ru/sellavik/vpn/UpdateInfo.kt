/*
 * Carries one update's version name, numeric code, url and notes.
 */
package ru.sellavik.vpn

data class UpdateInfo(val version: String, val code: Long, val url: String, val notes: String)
