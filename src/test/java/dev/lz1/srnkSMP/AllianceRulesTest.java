/*
 * Tests alliance requests and alliance endings by feeding scripted lines ("join", "Player:
 * /command", "wait N") to a test server and checking the English messages each player receives.
 * The first three tests build their teams through commands. The last one writes teams.json by hand
 * while the server is stopped, restarts it, lets the expiry sweep run, and then reads the saved
 * file back. Each test gets its own temporary folder, so no teams or alliances carry over between
 * tests.
 */
package dev.lz1.srnkSMP;

import static dev.lz1.srnkSMP.TestServer.assertHas;
import static dev.lz1.srnkSMP.TestServer.assertLacks;
import static dev.lz1.srnkSMP.TestServer.en;
import static dev.lz1.srnkSMP.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of alliance requests and of ending alliances, beyond the main paths in JobsTest. A
 * leader's /ally add, accept, deny, cancel and remove act on the second time they are typed.
 */
class AllianceRulesTest {

    /**
     * Milliseconds in an hour, used to build the timestamps written into teams.json.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * JUnit injects a fresh empty directory for each test method.
     */
    @TempDir
    Path dir;

    /** Alice leads Red, Bob leads Blue, Carol leads Green. */
    private static TestServer threeTeams(Path dir) throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "join Carol",
                "Alice: /team add Red", "Bob: /team add Blue", "Carol: /team add Green");
        return server;
    }

    /** The line typed twice, as a leader confirms an /ally command. */
    private static String[] twice(String line) {
        return new String[] {line, line};
    }

    /**
     * The first request from Red to Blue stays pending. A second request from Red must then be
     * refused, and Carol must receive nothing.
     */
    @Test
    void requestRefusedWhenAlreadySentReceivedOrAllied() throws Exception {
        TestServer server = threeTeams(dir);
        server.run(twice("Alice: /ally add Blue"));
        List<String> out = server.run(twice("Alice: /ally add Green"));
        assertHas(out, "[Alice] " + en("ally_request_already_sent", "&fBlue"));
        assertLacks(out, "[Carol] " + en("ally_request_received", "&fRed"));

        // Blue asking Red is refused because a request already waits in the other direction.
        out = server.run(twice("Bob: /ally add Red"));
        assertHas(out, "[Bob] " + en("ally_request_already_received", "&fRed"));
        assertLacks(out, "[Alice] " + en("ally_request_received", "&fBlue"));

        server.run(twice("Bob: /ally accept Red"));
        // Once Red and Blue are allied, Red may not ask a third team.
        out = server.run(twice("Alice: /ally add Green"));
        assertHas(out, "[Alice] " + en("ally_already_allied", "&fBlue"));
        assertLacks(out, "[Carol] " + en("ally_request_received", "&fRed"));
    }

    @Test
    void denyAndCancelRemoveTheRequest() throws Exception {
        TestServer server = threeTeams(dir);
        server.run(twice("Alice: /ally add Blue"));
        List<String> out = server.run(twice("Bob: /ally deny Red"));
        assertHas(out, "[Bob] " + en("ally_denied", "Red"));
        assertHas(out, "[Alice] " + en("ally_you_denied", "&fBlue"));
        // After the deny, the request is gone, so accepting finds nothing.
        assertHas(server.run(twice("Bob: /ally accept Red")), "[Bob] " + en("ally_no_request"));

        server.run(twice("Alice: /ally add Green"));
        // Cancel names no team; it withdraws Red's one outgoing request, here the one to Green.
        out = server.run(twice("Alice: /ally cancel"));
        assertHas(out, "[Alice] " + en("ally_canceled", "&fGreen"));
        assertHas(out, "[Carol] " + en("ally_you_canceled", "&fRed"));
        assertHas(server.run(twice("Carol: /ally accept Red")), "[Carol] " + en("ally_no_request"));
    }

    @Test
    void newAllianceRefusedUntilTheOldOnesCooldownEnds() throws Exception {
        TestServer server = threeTeams(dir);
        server.run(twice("Alice: /ally add Blue"));
        server.run(twice("Bob: /ally accept Red"));
        // The removal only starts Red's termination, so Red stays tied up. Green's request can
        // arrive, but accepting it is refused.
        server.run(twice("Alice: /ally remove"));
        server.run(twice("Carol: /ally add Red"));
        List<String> out = server.run(twice("Alice: /ally accept Green"));
        // The refusal ends with a time that changes from run to run, so only its start is matched.
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[Alice] &cYou cannot accept a new alliance until ")),
                () -> String.join("\n", out));
        assertLacks(out, "[Carol] " + en("ally_you_accepted", "&fRed"));
        assertHas(server.run("Carol: /ally status"), "[Carol] " + en("ally_status_no_alliance"));
    }

    @Test
    void requestExpiresAndTerminationCompletesOnTheClock() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "join Carol");
        // Stopping first means the hand-written file is what the next start reads, and is not
        // overwritten by a save from the running server.
        server.stop();
        // Red and Blue are allied, Red started ending it 73 hours ago (the cooldown is 72 hours);
        // Green's request to Red expired an hour ago.
        long now = System.currentTimeMillis();
        // The same alliance object goes under both team keys, matching how each side refers to one
        // alliance.
        String alliance = """
                {"team1": "Red", "team2": "Blue", "establishedAt": %d, "terminatingTeam": "Red",
                 "terminationRequestedAt": %d, "team1PvpEnabled": false, "team2PvpEnabled": false}"""
                .formatted(now - 100 * HOUR, now - 73 * HOUR);
        Files.writeString(server.data().resolve("teams.json"), """
                {
                  "teams": {
                    "Red": %s,
                    "Blue": %s,
                    "Green": %s
                  },
                  "playerTeams": {"%s": "Red", "%s": "Blue", "%s": "Green"},
                  "alliances": {"Red": %s, "Blue": %s},
                  "allianceRequests": [{"fromTeam": "Green", "toTeam": "Red", "requestedBy": "%s",
                                        "requestedAt": %d, "expiresAt": %d}]
                }""".formatted(team("Alice", now), team("Bob", now), team("Carol", now),
                uuid("Alice"), uuid("Bob"), uuid("Carol"), alliance, alliance, uuid("Carol"), now - 73 * HOUR, now - HOUR));

        server.start();
        // The players join so the notices have someone to reach, and the wait gives the repeating
        // sweep time to run.
        List<String> out = server.run("join Alice", "join Bob", "join Carol", "wait 25");
        assertHas(out, "[Carol] " + en("ally_request_expired", "Red"));
        assertHas(out, "[Alice] " + en("ally_removed", "Blue"));
        assertHas(out, "[Bob] " + en("ally_removed_by_other", "Red"));

        out = server.run("Alice: /ally status");
        assertHas(out, "[Alice] " + en("ally_status_no_alliance"));
        assertLacks(out, "[Alice] " + en("ally_status_pending_header"));
        server.stop();
        // Read after stop, so the file shows that both expired entries were removed from the saved
        // data, not just hidden from status.
        JsonObject saved = JsonParser.parseString(Files.readString(server.data().resolve("teams.json"))).getAsJsonObject();
        assertTrue(saved.getAsJsonObject("alliances").isEmpty(), saved::toString);
        assertTrue(saved.getAsJsonArray("allianceRequests").isEmpty(), saved::toString);
    }

    /** A one-member team led by the player, as saveTeams writes it. */
    private static String team(String leader, long createdAt) {
        // Produces a team entry with one member, using the same fields that Team holds.
        return """
                {"leader": "%s", "members": ["%s"], "message": "", "color": "WHITE", "createdAt": %d, "pvpEnabled": false}"""
                .formatted(uuid(leader), uuid(leader), createdAt);
    }
}
