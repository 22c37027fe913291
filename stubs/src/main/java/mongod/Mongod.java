// Stand-in for MongoDB's server (mongod): only what this project calls.
package mongod;

import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bson.Document;

/**
 * A MongoDB on a port of this machine, served by mongo-java-server's memory backend: each {@code <collection>.json} of a
 * folder (one JSON array of documents, in MongoDB's extended JSON) is loaded into a database of the given name.
 */
public final class Mongod {
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: Mongod <folder> <database> <port>");
			System.exit(2);
		}
		start(Path.of(args[0]), args[1], Integer.parseInt(args[2]));
		System.out.println("Serving mongodb://localhost:" + args[2] + "/" + args[1] + " until stopped");
		Thread.currentThread().join();
	}

	public static MongoServer start(Path folder, String database, int port) throws Exception {
		// Memory backend: everything is lost when the process stops, unlike mongod, which keeps
		// its data files on disk.
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("localhost", port);
		try (var client = MongoClients.create("mongodb://localhost:" + port); Stream<Path> files = Files.list(folder)) {
			MongoDatabase db = client.getDatabase(database);
			for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
				String collection = file.getFileName().toString().replaceFirst("\\.json$", "");
				List<Document> documents = Document.parse("{\"documents\": " + Files.readString(file) + "}").getList("documents", Document.class);
				if (!documents.isEmpty()) db.getCollection(collection).insertMany(documents);
				System.out.println("Loaded " + documents.size() + " " + collection);
			}
		}
		return server;
	}
}
