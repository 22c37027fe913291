/*
 * Brings a PostgreSQL database up to the newest schema by applying the numbered SQL scripts it has
 * not yet recorded. A call to run first makes sure the schema_version table exists and reads the
 * highest version recorded there. It then walks the steps list in order, executing each newer
 * script and inserting its number into schema_version in the same transaction. The steps list
 * holds no changing state; progress between runs lives only in schema_version, so a call on an
 * up-to-date database applies no steps.
 */
package dev.decimated.server.db

import dev.decimated.Decimated
import org.ktorm.database.Database

/**
 * Sequential schema migrations, tracked by `schema_version`. Each step runs in its own transaction
 * and bumps the version, so a failed step leaves the previous version intact.
 */
object Migrations {
    /**
     * Step 6 copies every row of areas into places with safe FALSE, then each safe zone with safe
     * TRUE under its lowercased name, adding "-safe" when an area already has that id: an area
     * "spawn" and a safe zone "Spawn" give ids "spawn" and "spawn-safe". ON CONFLICT DO NOTHING
     * skips any zone whose id still clashes. Soldier posts of kind 'area' and 'zone' both become
     * 'place', with zone posts taking the same "-safe" suffix when their name equals an area id.
     * The areas and safe_zones tables are left in place.
     */
    private val steps: List<Pair<Int, String>> = listOf(
        1 to """
            CREATE TABLE players (
                uuid                 UUID PRIMARY KEY,
                name                 TEXT NOT NULL,
                first_seen           TIMESTAMPTZ NOT NULL DEFAULT now(),
                last_seen            TIMESTAMPTZ NOT NULL DEFAULT now(),
                balance              BIGINT NOT NULL DEFAULT 0,
                level                INT NOT NULL DEFAULT 0,
                highest_level        INT NOT NULL DEFAULT 0,
                infected_seconds     INT,
                thirst               DOUBLE PRECISION NOT NULL DEFAULT 100,
                bleeding             BOOLEAN NOT NULL DEFAULT FALSE,
                broken_leg           BOOLEAN NOT NULL DEFAULT FALSE,
                deaths               INT NOT NULL DEFAULT 0,
                playtime_seconds     BIGINT NOT NULL DEFAULT 0,
                current_life_seconds BIGINT NOT NULL DEFAULT 0,
                longest_life_seconds BIGINT NOT NULL DEFAULT 0,
                nights_survived      INT NOT NULL DEFAULT 0,
                coins_earned         BIGINT NOT NULL DEFAULT 0,
                times_infected       INT NOT NULL DEFAULT 0,
                infections_cured     INT NOT NULL DEFAULT 0,
                times_bled           INT NOT NULL DEFAULT 0,
                legs_broken          INT NOT NULL DEFAULT 0,
                bandages_used        INT NOT NULL DEFAULT 0,
                medicine_used        INT NOT NULL DEFAULT 0,
                drinks_drunk         INT NOT NULL DEFAULT 0,
                cans_eaten           INT NOT NULL DEFAULT 0
            );
            CREATE INDEX players_name ON players (lower(name));

            CREATE TABLE kills (
                id          BIGSERIAL PRIMARY KEY,
                killer_uuid UUID NOT NULL,
                killer_name TEXT NOT NULL,
                victim_type TEXT NOT NULL,
                victim_uuid UUID,
                victim_name TEXT,
                killed_at   TIMESTAMPTZ NOT NULL DEFAULT now(),
                weapon      TEXT
            );
            CREATE INDEX kills_killer_type ON kills (killer_uuid, victim_type);
            CREATE INDEX kills_type_killer ON kills (victim_type, killer_uuid);
            CREATE INDEX kills_recent ON kills (killed_at DESC);

            CREATE TABLE clans (
                id         BIGSERIAL PRIMARY KEY,
                name       TEXT NOT NULL,
                name_key   TEXT NOT NULL UNIQUE,
                tag        TEXT NOT NULL UNIQUE,
                owner_uuid UUID NOT NULL,
                created_at TIMESTAMPTZ NOT NULL DEFAULT now()
            );
            CREATE TABLE clan_members (
                clan_id   BIGINT NOT NULL REFERENCES clans (id) ON DELETE CASCADE,
                uuid      UUID NOT NULL UNIQUE,
                name      TEXT NOT NULL,
                joined_at TIMESTAMPTZ NOT NULL DEFAULT now(),
                PRIMARY KEY (clan_id, uuid)
            );

            CREATE TABLE homes (
                uuid  UUID PRIMARY KEY,
                world TEXT NOT NULL,
                x     DOUBLE PRECISION NOT NULL,
                y     DOUBLE PRECISION NOT NULL,
                z     DOUBLE PRECISION NOT NULL
            );

            CREATE TABLE graves (
                key        TEXT PRIMARY KEY,
                world      TEXT NOT NULL,
                x          INT NOT NULL,
                y          INT NOT NULL,
                z          INT NOT NULL,
                owner_uuid UUID NOT NULL,
                owner_name TEXT NOT NULL,
                items      JSONB NOT NULL DEFAULT '[]',
                expires_at TIMESTAMPTZ NOT NULL
            );

            CREATE TABLE loot_chests (
                key         TEXT PRIMARY KEY,
                category    TEXT NOT NULL,
                last_filled TIMESTAMPTZ,
                yaw         REAL NOT NULL DEFAULT 0,
                model       TEXT,
                items       JSONB NOT NULL DEFAULT '[]'
            );

            CREATE TABLE loot_storage (
                uuid       UUID PRIMARY KEY,
                name       TEXT,
                items      JSONB NOT NULL DEFAULT '[]',
                updated_at TIMESTAMPTZ NOT NULL DEFAULT now()
            );

            CREATE TABLE quest_progress (
                uuid         UUID NOT NULL,
                quest_id     TEXT NOT NULL,
                progress     INT NOT NULL DEFAULT 0,
                completed    BOOLEAN NOT NULL DEFAULT FALSE,
                started_at   TIMESTAMPTZ NOT NULL DEFAULT now(),
                completed_at TIMESTAMPTZ,
                PRIMARY KEY (uuid, quest_id)
            );

            CREATE TABLE safe_zones (
                name   TEXT PRIMARY KEY,
                world  TEXT NOT NULL,
                shape  TEXT NOT NULL DEFAULT 'circle' CHECK (shape IN ('circle', 'box')),
                x      DOUBLE PRECISION,
                z      DOUBLE PRECISION,
                radius DOUBLE PRECISION,
                min_x  INT, min_y INT, min_z INT,
                max_x  INT, max_y INT, max_z INT,
                sound  JSONB
            );

            CREATE TABLE traps (
                key        TEXT PRIMARY KEY,
                kind       TEXT NOT NULL CHECK (kind IN ('barbed_wire', 'landmine', 'bear_trap', 'motion_sensor')),
                owner_uuid UUID NOT NULL,
                owner_name TEXT,
                placed_at  TIMESTAMPTZ NOT NULL DEFAULT now()
            );
        """.trimIndent(),
        2 to """
            ALTER TABLE kills ADD COLUMN mongo_id TEXT UNIQUE;
            ALTER TABLE clans ADD COLUMN mongo_id TEXT UNIQUE;
        """.trimIndent(),
        3 to """
            CREATE TABLE areas (
                id         TEXT PRIMARY KEY,
                title      TEXT NOT NULL,
                kind       TEXT NOT NULL DEFAULT 'town',
                world      TEXT NOT NULL,
                shape      TEXT NOT NULL CHECK (shape IN ('circle', 'box')),
                x          DOUBLE PRECISION,
                z          DOUBLE PRECISION,
                radius     DOUBLE PRECISION,
                min_x      INT, min_y INT, min_z INT,
                max_x      INT, max_y INT, max_z INT,
                created_at TIMESTAMPTZ NOT NULL DEFAULT now()
            );
        """.trimIndent(),
        4 to """
            CREATE TABLE waypoints (
                id         BIGSERIAL PRIMARY KEY,
                uuid       UUID NOT NULL,
                name       TEXT NOT NULL,
                world      TEXT NOT NULL,
                x          DOUBLE PRECISION NOT NULL,
                y          DOUBLE PRECISION NOT NULL,
                z          DOUBLE PRECISION NOT NULL,
                color      INT NOT NULL,
                created_at TIMESTAMPTZ NOT NULL DEFAULT now()
            );
            CREATE INDEX waypoints_uuid ON waypoints (uuid);
        """.trimIndent(),
        5 to """
            CREATE TABLE soldier_posts (
                kind    TEXT NOT NULL,
                name    TEXT NOT NULL,
                enabled BOOLEAN NOT NULL DEFAULT FALSE,
                count   INT NOT NULL DEFAULT 0,
                outfit  TEXT,
                PRIMARY KEY (kind, name)
            );
        """.trimIndent(),
        6 to """
            CREATE TABLE places (
                id         TEXT PRIMARY KEY,
                title      TEXT NOT NULL,
                kind       TEXT NOT NULL DEFAULT 'town',
                safe       BOOLEAN NOT NULL DEFAULT FALSE,
                world      TEXT NOT NULL,
                shape      TEXT NOT NULL CHECK (shape IN ('circle', 'box')),
                x          DOUBLE PRECISION,
                z          DOUBLE PRECISION,
                radius     DOUBLE PRECISION,
                min_x      INT, min_y INT, min_z INT,
                max_x      INT, max_y INT, max_z INT,
                sound      JSONB,
                created_at TIMESTAMPTZ NOT NULL DEFAULT now()
            );
            INSERT INTO places (id, title, kind, safe, world, shape, x, z, radius, min_x, min_y, min_z, max_x, max_y, max_z, created_at)
                SELECT id, title, kind, FALSE, world, shape, x, z, radius, min_x, min_y, min_z, max_x, max_y, max_z, created_at FROM areas;
            INSERT INTO places (id, title, kind, safe, world, shape, x, z, radius, min_x, min_y, min_z, max_x, max_y, max_z, sound)
                SELECT CASE WHEN EXISTS (SELECT 1 FROM areas a WHERE a.id = lower(s.name)) THEN lower(s.name) || '-safe' ELSE lower(s.name) END,
                       s.name, 'safe_zone', TRUE, s.world, s.shape, s.x, s.z, s.radius, s.min_x, s.min_y, s.min_z, s.max_x, s.max_y, s.max_z, s.sound
                FROM safe_zones s
                ON CONFLICT (id) DO NOTHING;
            UPDATE soldier_posts SET kind = 'place' WHERE kind = 'area';
            UPDATE soldier_posts sp SET kind = 'place',
                name = CASE WHEN EXISTS (SELECT 1 FROM areas a WHERE a.id = sp.name) THEN sp.name || '-safe' ELSE sp.name END
                WHERE kind = 'zone';
        """.trimIndent(),
        7 to "ALTER TABLE soldier_posts ADD COLUMN settings TEXT;",
    )

    /**
     * Whatever a failing step throws leaves this method. Steps committed before it stay recorded,
     * and the steps after it are not attempted until the next call. On a fresh database current is
     * 0, so all seven steps run in one call.
     */
    fun run(db: Database) {
        // The IF NOT EXISTS guard lets this statement run on fresh and existing databases alike.
        // It runs on its own connection, outside the step transactions, so the table exists before
        // the version is read.
        db.useConnection { conn ->
            conn.createStatement().use { it.execute("CREATE TABLE IF NOT EXISTS schema_version (version INT NOT NULL)") }
        }
        // MAX over an empty table returns one NULL row, which COALESCE turns into 0, so a
        // brand-new table means every step is pending; the rs.next() fallback also gives 0. Only
        // the highest number counts, so gaps or duplicate rows in schema_version don't change
        // which steps run.
        val current = db.useConnection { conn ->
            conn.createStatement().use { st ->
                st.executeQuery("SELECT COALESCE(MAX(version), 0) FROM schema_version").use { rs ->
                    if (rs.next()) rs.getInt(1) else 0
                }
            }
        }
        // Iteration follows the order of the list, not sorted version numbers, so steps must be
        // listed in rising order.
        for ((version, sql) in steps) {
            // With current 5, for example, steps 1 to 5 are skipped and then 6 and 7 run. The test
            // compares against the maximum only, so a step added later with a number at or below
            // an applied one is skipped for good on that database. New steps need the next number
            // above 7 at the end of the list, and editing a script that already ran changes
            // nothing where it ran.
            if (version <= current) continue
            // The script and its version row commit or roll back together. PostgreSQL rolls back
            // DDL too, so a failure leaves neither new tables nor a new version row, and the
            // rethrown exception ends the loop. A script may hold several semicolon-separated
            // statements sent in one execute call.
            db.useTransaction { tx ->
                tx.connection.createStatement().use { it.execute(sql) }
                // The insert goes through tx.connection so it belongs to the same transaction as
                // the script. On a separate connection from db it would be committed independently
                // of the script.
                tx.connection.prepareStatement("INSERT INTO schema_version (version) VALUES (?)").use {
                    it.setInt(1, version)
                    // Each applied step adds one row, so schema_version builds up a history of
                    // applied versions rather than holding a single updated counter.
                    it.executeUpdate()
                }
            }
            // This is logged only after useTransaction returns, which is after the commit, so a
            // failing step produces no log line here.
            Decimated.LOG.info("[Decimated] Database schema updated to version {}", version)
        }
    }
}
