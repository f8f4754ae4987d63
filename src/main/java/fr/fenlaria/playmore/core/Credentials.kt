/*
 * Groups an email, a record string, and key and salt bytes.
 */
package fr.fenlaria.playmore.core

data class Credentials(
    val email: String,
    val record: String,
    val key: ByteArray,
    val salt: ByteArray,
)
