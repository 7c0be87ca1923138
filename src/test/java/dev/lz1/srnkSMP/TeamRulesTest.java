package dev.lz1.srnkSMP;

import static dev.lz1.srnkSMP.TestServer.assertHas;
import static dev.lz1.srnkSMP.TestServer.assertLacks;
import static dev.lz1.srnkSMP.TestServer.en;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules and refusals the team commands rest on, beyond the main paths in JobsTest.
 */
class TeamRulesTest {

    @TempDir
    Path dir;

    @Test
    void leaderOnlyCommandsRefuseMembersAndTheLeaderCannotLeave() throws Exception {
        TestServer server = new TestServer(dir);
        // Alice leads Red and Bob is a plain member.
        server.run("join Alice", "join Bob", "Alice: /team add Red", "Alice: /team invite Bob", "Bob: /team accept Red");
        // Each command, including removing the leader herself, must give Bob the same leader-only
        // refusal.
        for (String command : List.of("/team remove Alice", "/team delete", "/team leader Alice", "/team message add x",
                "/team color red", "/team name Blue", "/team pvp on", "/team tpahere")) {
            assertHas(server.run("Bob: " + command), "[Bob] " + en("team_only_leader"));
        }

        List<String> out = server.run("Alice: /team leave");
        assertHas(out, "[Alice] " + en("team_leader_must_transfer_or_delete"));
        // The leader gets the transfer-or-delete refusal instead of the leave confirmation prompt.
        assertLacks(out, "[Alice] " + en("team_confirm_leave", "&fRed"));
    }

    @Test
    void commandsOutsideATeamAreRefused() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob");
        for (String command : List.of("/team invite Bob", "/team remove Bob", "/team leave", "/team delete",
                "/team leader Bob", "/team message add x", "/team chat", "/team color red", "/team name Red",
                "/team pvp on", "/team light", "/team tpahere")) {
            // Each command, whether it targets a player or takes an argument, fails the same way
            // when the sender has no team.
            assertHas(server.run("Alice: " + command), "[Alice] " + en("team_not_in_team"));
        }
        // Status is not refused outright but answers with its own not-in-team message.
        assertHas(server.run("Alice: /team status"), "[Alice] " + en("team_status_not_in_team_view_others"));
    }

    @Test
    void fullTeamRefusesInvitesAndAccepts() throws Exception {
        // Writes team.max_members as 2 into config.yml before start, so Alice and Bob fill Red.
        TestServer server = new TestServer(dir, "team.max_members: 2");
        server.run("join Alice", "join Bob", "join Carol", "join Dave", "Alice: /team add Red",
                "Alice: /team invite Bob", "Alice: /team invite Carol", "Bob: /team accept Red");
        // Carol's invite was sent before Red filled, so the limit is enforced again when she
        // accepts.
        List<String> out = server.run("Carol: /team accept Red");
        assertHas(out, "[Carol] " + en("team_now_full"));
        assertLacks(out, "[Carol] " + en("team_joined", "&fRed"));

        out = server.run("Alice: /team invite Dave");
        // The limit 2 fills the {0} placeholder, and Dave receives no invitation.
        assertHas(out, "[Alice] " + en("team_full", 2));
        assertLacks(out, "[Dave] " + en("team_invitation_received", "&fRed"));
    }

    @Test
    void renameCarriesAllianceRequestsAndInvites() throws Exception {
        TestServer server = new TestServer(dir);
        // Green has a pending request to Red, Red has one to Blue, and Dave holds an invite to Red
        // when Red becomes Crimson.
        server.run("join Alice", "join Bob", "join Carol", "join Dave",
                "Alice: /team add Red", "Bob: /team add Blue", "Carol: /team add Green",
                "Alice: /ally add Blue", "Alice: /ally add Blue", "Carol: /ally add Red", "Carol: /ally add Red",
                "Alice: /team invite Dave", "Alice: /team name Crimson");

        // The old invite is accepted under the new name.
        assertHas(server.run("Dave: /team accept Crimson"), "[Dave] " + en("team_joined", "&fCrimson"));
        // The request to the renamed team, accepted by it.
        List<String> out = server.run("Alice: /ally accept Green", "Alice: /ally accept Green");
        assertHas(out, "[Carol] " + en("ally_you_accepted", "&fCrimson"));
        // The request from the renamed team, answered under its new name.
        out = server.run("Bob: /ally deny Crimson", "Bob: /ally deny Crimson");
        // Blue denies Red's request by its new name, and Alice is told of the denial.
        assertHas(out, "[Alice] " + en("ally_you_denied", "&fBlue"));

        // The alliance holds through a rename.
        server.run("Alice: /team name Scarlet");
        assertHas(server.run("Carol: /ally status"), "[Carol] " + en("ally_status_current", "&fScarlet&a (" + en("status_active") + ")"));
        // Carol is in Green and Dave in Scarlet; after the second rename, hits between them are
        // cancelled in both directions.
        assertHas(server.run("hit Carol Dave"), "hit cancelled");
        assertHas(server.run("hit Dave Carol"), "hit cancelled");
    }
}
