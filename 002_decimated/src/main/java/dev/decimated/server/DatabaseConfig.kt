/*
 * Immutable database connection settings, credentials and pool size, compared by value.
 */
package dev.decimated.server

data class DatabaseConfig(
    val url: String,
    val user: String,
    val password: String,
    val poolSize: Int,
)
