/*
 * Adapts MongoImport.traps into a (Connection, MongoDatabase) -> Int function, passing both
 * arguments through and returning its result.
 */
package dev.decimated.server.db

import com.mongodb.client.MongoDatabase
import java.sql.Connection

internal class MongoImportRunStepsClosure2x10(private val receiver: MongoImport) : (Connection, MongoDatabase) -> Int {
    override fun invoke(connection: Connection, database: MongoDatabase) = receiver.traps(connection, database)
}
