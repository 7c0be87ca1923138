/*
 * Builds teams, an alliance and a pending alliance request through console commands, stops the
 * server and checks that teams.json holds that state. The file is read after each stop. A start
 * followed by a stop with no commands in between must leave the parsed JSON unchanged. After a
 * second start, the player info and hit outcomes must match those from before.
 */
package dev.lz1.srnkSMP;

import static dev.lz1.srnkSMP.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * teams.json is read back into the same state it was written from.
 */
class PersistenceRulesTest {

    @TempDir
    Path dir;

    @Test
    void teamsJsonRoundTripsThroughALoad() throws Exception {
        TestServer server = new TestServer(dir);
        // Erin's request to Red is never answered, so it stays pending and is the only entry
        // expected in allianceRequests.
        server.run("join Alice", "join Bob", "join Carol", "join Dave", "join Erin",
                "Alice: /team add Red", "Alice: /team invite Bob", "Bob: /team accept Red",
                "Alice: /team message add Hello there", "Alice: /team color blue", "Alice: /team pvp on",
                "Carol: /team add Blue", "Carol: /team invite Dave", "Dave: /team accept Blue",
                "Alice: /ally add Blue", "Alice: /ally add Blue", "Carol: /ally accept Red", "Carol: /ally accept Red",
                "Alice: /ally pvp on",
                "Erin: /team add Green", "Erin: /ally add Red", "Erin: /ally add Red");
        // Captured while the first server is still running, for comparison with the reloaded
        // state.
        List<String> infoBefore = server.run("info Alice");
        server.stop();
        Path teams = server.data().resolve("teams.json");
        JsonElement saved = JsonParser.parseString(Files.readString(teams));
        // The state is in the file, so the comparison below is not between two empty files.
        JsonObject root = saved.getAsJsonObject();
        assertEquals("Hello there", root.getAsJsonObject("teams").getAsJsonObject("Red").get("message").getAsString());
        assertEquals("Blue", root.getAsJsonObject("alliances").getAsJsonObject("Red").get("team2").getAsString());
        assertEquals("Green", root.getAsJsonArray("allianceRequests").get(0).getAsJsonObject().get("fromTeam").getAsString());

        server.start();
        server.stop();
        // Parsed trees are compared, not raw text, so whitespace alone cannot fail this check.
        assertEquals(saved, JsonParser.parseString(Files.readString(teams)));

        server.start();
        // Only the players that the info and hit checks use rejoin.
        server.run("join Alice", "join Bob", "join Carol");
        assertEquals(infoBefore, server.run("info Alice"));
        // Alice and Bob are both in Red, and Red turned team PvP on.
        assertHas(server.run("hit Alice Bob"), "hit allowed");
        // Red turned ally PvP on, so its ally may hit it.
        assertHas(server.run("hit Carol Alice"), "hit allowed");
    }
}
