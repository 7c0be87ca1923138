/*
 * Exercises the pending-action rules for /team remove, leave and delete through a scripted test
 * server. redWith builds a team through real invites, and count tells a repeated prompt from a
 * single one. Two tests shorten confirmation.expire_seconds to one second. One pairs it with a
 * fast sweep and one with a sweep too slow to run. Together they show that an expired action is
 * refused whether or not the sweep has removed it.
 */
package dev.lz1.srnkSMP;

import static dev.lz1.srnkSMP.TestServer.assertHas;
import static dev.lz1.srnkSMP.TestServer.assertLacks;
import static dev.lz1.srnkSMP.TestServer.en;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the two-step confirmation (repeat the command, or /team confirm) beyond the main
 * paths in JobsTest: the target must match, an expired request is never carried out, and
 * /team confirm checks the player's rights again.
 */
class ConfirmationRulesTest {

    @TempDir
    Path dir;

    /** Alice leads Red with the given members. */
    private static void redWith(TestServer server, String... members) {
        // Each member joins, is invited and accepts in turn, so Alice leads Red and every named
        // player is a member.
        server.run("join Alice", "Alice: /team add Red");
        for (String member : members) {
            server.run("join " + member, "Alice: /team invite " + member, member + ": /team accept Red");
        }
    }

    private static long count(List<String> output, String line) {
        // Counts exact matches, so a prompt shown twice can be distinguished from a prompt shown
        // once.
        return output.stream().filter(line::equals).count();
    }

    @Test
    void repeatWithAnotherTargetAsksAgain() throws Exception {
        TestServer server = new TestServer(dir);
        redWith(server, "Bob", "Carol");
        // The second remove names Carol, not the pending Bob, so it replaces the pending action
        // and prompts again. Nobody is removed.
        List<String> out = server.run("Alice: /team remove Bob", "Alice: /team remove Carol");
        assertHas(out, "[Alice] " + en("team_confirm_remove", "Carol"));
        assertLacks(out, "[Alice] " + en("team_member_removed", "Bob"));
        assertLacks(out, "[Alice] " + en("team_member_removed", "Carol"));

        // Now the repeat matches the pending target, so Carol alone is removed.
        out = server.run("Alice: /team remove Carol");
        assertHas(out, "[Alice] " + en("team_member_removed", "Carol"));
        assertHas(out, "[Carol] " + en("team_you_were_removed", "&fRed"));
        assertLacks(out, "[Bob] " + en("team_you_were_removed", "&fRed"));
    }

    @Test
    void expiredConfirmationIsDroppedWithANotice() throws Exception {
        // Checks every 5 ticks, so one falls within 5 ticks after the second has passed.
        TestServer server = new TestServer(dir, "confirmation.expire_seconds: 1", "system.expiry_check_interval_ticks: 5");
        redWith(server, "Bob");
        // A 25-tick wait passes the one-second limit. After it, the repeat is treated as a new
        // request and prompts again instead of carrying out the old one.
        List<String> out = server.run("Alice: /team remove Bob", "wait 25", "Alice: /team remove Bob");
        assertHas(out, "[Alice] " + en("team_confirmation_expired"));
        assertEquals(2, count(out, "[Alice] " + en("team_confirm_remove", "Bob")), String.join("\n", out));
        assertLacks(out, "[Alice] " + en("team_member_removed", "Bob"));
    }

    @Test
    void expiredConfirmationNotYetDroppedIsNotCarriedOut() throws Exception {
        // No periodic check runs during the test: the repeat and /team confirm must see the expiry themselves.
        TestServer server = new TestServer(dir, "confirmation.expire_seconds: 1", "system.expiry_check_interval_ticks: 10000");
        redWith(server, "Bob");
        // Two expired actions are still held: Alice's removal and Bob's leave. Alice's repeat
        // prompts again and Bob's confirm reports the expiry, so neither is carried out.
        List<String> out = server.run("Alice: /team remove Bob", "Bob: /team leave", "wait 25",
                "Alice: /team remove Bob", "Bob: /team confirm");
        assertEquals(2, count(out, "[Alice] " + en("team_confirm_remove", "Bob")), String.join("\n", out));
        assertHas(out, "[Bob] " + en("team_confirmation_expired"));
        assertLacks(out, "[Alice] " + en("team_confirmation_expired"));
        assertLacks(out, "[Alice] " + en("team_member_removed", "Bob"));
        assertLacks(out, "[Bob] " + en("team_left", "&fRed"));
    }

    @Test
    void confirmChecksLeadershipAgainAndNeedsAPendingAction() throws Exception {
        TestServer server = new TestServer(dir);
        redWith(server, "Bob");
        // Alice hands leadership to Bob between asking and confirming. The confirm then fails the
        // leader check, and Red is not deleted.
        List<String> out = server.run("Alice: /team delete", "Alice: /team leader Bob", "Alice: /team confirm");
        assertHas(out, "[Alice] " + en("team_only_leader"));
        assertLacks(out, "[Alice] " + en("team_deleted", "&fRed"));
        assertHas(server.run("/team status Red"), "[console] " + en("team_status_header", "&fRed"));

        // Bob started no action, so there is nothing for him to confirm.
        assertHas(server.run("Bob: /team confirm"), "[Bob] " + en("team_no_pending_action"));
    }
}
