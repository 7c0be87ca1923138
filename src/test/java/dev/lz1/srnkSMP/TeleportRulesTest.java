package dev.lz1.srnkSMP;

import static dev.lz1.srnkSMP.TestServer.assertHas;
import static dev.lz1.srnkSMP.TestServer.assertLacks;
import static dev.lz1.srnkSMP.TestServer.en;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules and refusals of /tpa, /tpaccept and /tpdeny: when the cost item is checked, taken and
 * refunded, and what ends a request without a teleport.
 */
class TeleportRulesTest {

    @TempDir
    Path dir;

    @Test
    void costIsTakenOnAcceptAndRefundedWhenTheTeleporterMoves() throws Exception {
        // One tick per countdown step: the teleport would happen on the fourth tick after accepting.
        TestServer server = new TestServer(dir, "teleport.countdown_check_interval_ticks: 1");
        server.run("join Alice", "join Bob", "move Bob 100 64 0", "give Alice netherite_ingot 1");

        assertHas(server.run("Alice: /tpa Bob", "info Alice"), "[info] inventory: NETHERITE_INGOT x1");
        assertHas(server.run("Bob: /tpaccept", "info Alice"), "[info] inventory: empty");

        List<String> out = server.run("move Alice 5 64 0", "wait 5", "info Alice");
        assertHas(out, "[Alice] " + en("tp_cancelled_moved_you"));
        assertHas(out, "[Bob] " + en("tp_cancelled_moved_other", "Alice"));
        assertHas(out, "[info] inventory: NETHERITE_INGOT x1");
        assertHas(out, "[info] location: world 5 64 0");
        assertLacks(out, "[Alice] " + en("tp_teleported_to", "Bob"));
    }

    @Test
    void senderWithoutTheCostItemIsRefusedOnRequestAndOnAccept() throws Exception {
        TestServer server = new TestServer(dir);
        List<String> out = server.run("join Alice", "join Bob", "Alice: /tpa Bob");
        assertHas(out, "[Alice] " + en("tp_need_netherite", "Netherite Ingot"));
        assertLacks(out, "[Bob] " + en("tp_request_expires", 30));

        // The stand-in cannot take items away, so the sender stops holding the cost item by the
        // cost item changing while the request is pending.
        server.run("give Alice netherite_ingot 1", "Alice: /tpa Bob", "/tpaset diamond");
        out = server.run("Bob: /tpaccept", "info Alice", "Bob: /tpaccept");
        assertHas(out, "[Bob] " + en("tp_target_no_netherite", "Alice", "Diamond"));
        assertHas(out, "[Alice] " + en("tp_you_no_netherite_cancelled", "Diamond"));
        assertHas(out, "[info] inventory: NETHERITE_INGOT x1");
        // The refused request is gone.
        assertHas(out, "[Bob] " + en("tp_no_pending_request"));
    }

    @Test
    void requestsEndByExpiryOrDenialAndOnlyOneIsPendingAtATime() throws Exception {
        TestServer server = new TestServer(dir, "teleport.request_expire_seconds: 1", "system.expiry_check_interval_ticks: 1");
        server.run("join Alice", "join Bob", "join Carol", "give Alice netherite_ingot 1", "give Carol netherite_ingot 1");

        List<String> out = server.run("Alice: /tpa Bob", "Alice: /tpa Carol", "Carol: /tpa Bob", "Bob: /tpdeny");
        assertHas(out, "[Alice] " + en("tp_already_pending"));
        assertHas(out, "[Carol] " + en("tp_target_already_pending", "Bob"));
        assertHas(out, "[Bob] " + en("tp_request_denied"));
        assertHas(out, "[Alice] " + en("tp_denied_your_request", "Bob"));

        out = server.run("Alice: /tpa Bob", "wait 25", "Bob: /tpaccept");
        assertHas(out, "[Alice] " + en("tp_request_expired_sender"));
        assertHas(out, "[Bob] " + en("tp_request_expired_receiver", "Alice"));
        assertHas(out, "[Bob] " + en("tp_no_pending_request"));
    }

}
