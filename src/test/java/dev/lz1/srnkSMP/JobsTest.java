/*
 * Runs one scenario per feature of the plugin: teams, invitations, alliances, chat modes, private
 * messages, teleport requests and costs, language, admin commands, display and tab completion.
 * Each test starts a fresh server in its own temporary folder and feeds it scripted lines. It then
 * checks the output lines, which are tagged by receiver such as [Alice], [console], [info] or
 * [tab], against English messages built by en(). Some tests stop, restart or hand-edit files in
 * between to check what the plugin saves and reloads.
 */
package dev.lz1.srnkSMP;

import static dev.lz1.srnkSMP.TestServer.assertHas;
import static dev.lz1.srnkSMP.TestServer.assertLacks;
import static dev.lz1.srnkSMP.TestServer.en;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each job in shared/jobs.md, through the plugin as the server runs it.
 */
class JobsTest {

    @TempDir
    Path dir;

    @Test
    void startAndStop() throws Exception {
        TestServer server = new TestServer(dir);
        Path data = server.data();
        // A first start writes config.yml as an exact copy of the bundled English template.
        assertEquals(Files.readString(Path.of("target/classes/config_en.yml")), Files.readString(data.resolve("config.yml")));
        for (String file : List.of("default_config/config_en.yml", "default_config/config_ja.yml", "lang/messages_en.yml",
                "lang/messages_ja.yml", "teams.json", "player_preferences.json")) {
            assertTrue(Files.exists(data.resolve(file)), file);
        }
        server.run("join Alice", "Alice: /team add Red");
        // The save after a change waits system.save_delay_ticks; stopping saves at once.
        server.stop();
        assertTrue(Files.readString(data.resolve("teams.json")).contains("\"Red\""));
        // An unreadable player_preferences.json is reported and the plugin still starts.
        Files.writeString(data.resolve("player_preferences.json"), "{ not json");
        server.start();
        assertHas(server.run("join Bob", "Bob: /team add Blue"), "[Bob] " + en("team_created", "Blue"));
    }

    @Test
    void createATeam() throws Exception {
        TestServer server = new TestServer(dir);
        // Bob tries a taken name and then a 17-character name, one over the limit of 16. Alice
        // already leads Red, so she cannot found Blue.
        List<String> out = server.run("join Alice", "join Bob", "Alice: /team add Red", "Bob: /team add Red",
                "Bob: /team add ABCDEFGHIJKLMNOPQ", "Alice: /team add Blue");
        assertHas(out, "[Alice] " + en("team_created", "Red"));
        assertHas(out, "[Bob] " + en("team_name_exists"));
        assertHas(out, "[Bob] " + en("team_name_too_long", 16));
        assertHas(out, "[Alice] " + en("team_already_in_team"));
    }

    @Test
    void invitations() throws Exception {
        // Invites expire after one second and the sweep runs every tick. A wait of 25 ticks, at 20
        // ticks a second, passes the limit with room to spare.
        TestServer server = new TestServer(dir, "team.invite_expire_seconds: 1", "system.expiry_check_interval_ticks: 1");
        List<String> out = server.run("join Alice", "join Bob", "join Carol", "Alice: /team add Red",
                "Alice: /team invite Bob", "Bob: /team accept Red", "Alice: /team invite Carol", "Carol: /team decline Red");
        assertHas(out, "[Bob] " + en("team_invitation_received", "&fRed"));
        // Clickable buttons show up in the output as [label](command).
        assertHas(out, "[Bob] [Accept](/team accept Red)  [Decline](/team decline Red)");
        assertHas(out, "[Bob] " + en("team_joined", "&fRed"));
        assertHas(out, "[Alice] " + en("team_member_joined", "Bob"));
        assertHas(out, "[Carol] " + en("team_invitation_declined", "Red"));
        assertHas(out, "[Alice] " + en("team_member_declined", "Carol"));

        out = server.run("Alice: /team invite Carol", "wait 25");
        assertHas(out, "[Carol] " + en("team_invite_expired_invitee", "Red"));
        assertHas(out, "[Alice] " + en("team_invite_expired_inviter", "Carol"));
        // The expired invitation was removed, not merely announced.
        assertHas(server.run("Carol: /team accept Red"), "[Carol] " + en("team_no_invitation"));
    }

    @Test
    void removeLeaveAndDelete() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "join Carol", "Alice: /team add Red",
                "Alice: /team invite Bob", "Bob: /team accept Red", "Alice: /team invite Carol", "Carol: /team accept Red");

        // The first remove only prompts; the identical second one carries it out.
        List<String> out = server.run("Alice: /team remove Bob");
        assertHas(out, "[Alice] " + en("team_confirm_remove", "Bob"));
        out = server.run("Alice: /team remove Bob");
        assertHas(out, "[Alice] " + en("team_member_removed", "Bob"));
        assertHas(out, "[Bob] " + en("team_you_were_removed", "&fRed"));

        // /team confirm is the other way to complete a pending action.
        out = server.run("Carol: /team leave", "Carol: /team confirm");
        assertHas(out, "[Carol] " + en("team_confirm_leave", "&fRed"));
        assertHas(out, "[Carol] " + en("team_left", "&fRed"));
        assertHas(out, "[Alice] " + en("team_member_left", "Carol"));

        out = server.run("Alice: /team delete", "Alice: /team delete", "Alice: /team list");
        assertHas(out, "[Alice] " + en("team_confirm_delete", "&fRed"));
        assertHas(out, "[Alice] " + en("team_deleted", "&fRed"));
        assertHas(out, "[Alice] " + en("none"));
    }

    @Test
    void leadership() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "Alice: /team add Red", "Alice: /team invite Bob", "Bob: /team accept Red");
        // After the transfer Alice is no longer leader, so her delete is refused, and Bob's status
        // names him as leader.
        List<String> out = server.run("Alice: /team leader Bob", "Alice: /team delete", "Bob: /team status");
        assertHas(out, "[Bob] " + en("team_you_are_now_leader", "&fRed"));
        assertHas(out, "[Alice] " + en("team_leadership_transferred", "Bob"));
        assertHas(out, "[Alice] " + en("team_only_leader"));
        assertHas(out, "[Bob] " + en("team_status_leader", "Bob"));
    }

    @Test
    void teamInfo() throws Exception {
        TestServer server = new TestServer(dir);
        // Bob quits so the member list shows one online and one offline member.
        server.run("join Alice", "join Bob", "Alice: /team add Red", "Alice: /team invite Bob", "Bob: /team accept Red", "quit Bob");
        List<String> out = server.run("Alice: /team status", "Alice: /team list", "/team status Red", "/team list");
        // Two members out of the default maximum of 12. The dot is green for online Alice and grey
        // for offline Bob.
        String members = en("team_status_members", 2, 12, "&a●&f Alice&7, &7●&f Bob");
        assertHas(out, "[Alice] " + en("team_status_header", "&fRed"));
        assertHas(out, "[Alice] " + en("team_status_leader", "Alice"));
        assertHas(out, "[Alice] " + en("team_status_pvp", en("off")));
        assertHas(out, "[Alice] " + en("team_status_alliance", en("none")));
        assertHas(out, "[Alice] " + members);
        assertHas(out, "[Alice] " + en("team_list_entry", "&fRed", "Alice", 2, 12));
        assertHas(out, "[console] " + en("team_status_header", "&fRed"));
        assertHas(out, "[console] " + members);
        assertHas(out, "[console] " + en("team_list_entry", "&fRed", "Alice", 2, 12));
    }

    @Test
    void teamMessage() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "Alice: /team add Red");
        List<String> out = server.run("Alice: /team message add Meet at spawn", "Alice: /team status");
        assertHas(out, "[Alice] " + en("team_message_set"));
        assertHas(out, "[Alice] " + en("team_status_message", "Meet at spawn"));
        // The second delete finds the message already empty.
        out = server.run("Alice: /team message delete", "Alice: /team status", "Alice: /team message delete");
        assertHas(out, "[Alice] " + en("team_message_deleted"));
        assertLacks(out, "[Alice] " + en("team_status_message", "Meet at spawn"));
        assertHas(out, "[Alice] " + en("team_message_already_empty"));
    }

    @Test
    void teamSettings() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "Alice: /team add Red", "Alice: /team invite Bob", "Bob: /team accept Red");
        List<String> out = server.run("Alice: /team color red", "Alice: /team name Blue", "info Bob");
        assertHas(out, "[Alice] " + en("team_color_changed", "&c", "red"));
        assertHas(out, "[Bob] " + en("team_name_changed", "&cBlue"));
        // The scoreboard team is named team_<name>, so the rename moves members to team_Blue with
        // the red prefix.
        assertHas(out, "[info] team: team_Blue prefix: &7[&cBlue&7]&r");

        // The first name attacks the second. PvP starts off for a new team, so a hit between
        // teammates is cancelled and the attacker is told why.
        out = server.run("hit Bob Alice");
        assertHas(out, "[Bob] " + en("team_cannot_attack_teammate"));
        assertHas(out, "hit cancelled");
        out = server.run("Alice: /team pvp on", "hit Bob Alice");
        assertHas(out, "[Bob] " + en("team_pvp_enabled"));
        assertHas(out, "hit allowed");
    }

    @Test
    void teamChat() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "join Carol", "Alice: /team add Red", "Alice: /team invite Bob", "Bob: /team accept Red");
        // With team chat on, Alice's plain chat reaches Bob but not Carol, who is outside Red.
        List<String> out = server.run("Alice: /team chat", "Alice: plan");
        String teamLine = "&a[TC]&r&7[&fRed&7] &7Alice: &fplan";
        assertHas(out, "[Alice] " + en("team_chat_enabled"));
        assertHas(out, "[Bob] " + teamLine);
        assertLacks(out, "[Carol] " + teamLine);

        // /teammsg toggles team chat back off, so the next line goes to public chat and Carol sees
        // it.
        out = server.run("Alice: /teammsg", "Alice: hello");
        assertHas(out, "[Alice] " + en("team_chat_disabled"));
        assertHas(out, "[Carol] &7[&fRed&7] &fAlice&7: &fhello");
    }

    @Test
    void lightMode() throws Exception {
        TestServer server = new TestServer(dir);
        List<String> out = server.run("join Alice", "Alice: /team add Red", "Alice: /team light");
        // On this test server, /team light answers that the mode is unavailable.
        assertHas(out, "[Alice] " + en("team_light_not_available"));
    }

    @Test
    void teamRecall() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "join Carol", "Alice: /team add Red", "Alice: /team invite Bob", "Bob: /team accept Red",
                "Alice: /team invite Carol", "Carol: /team accept Red");
        // Recalling two teammates costs one ingot each, so a single ingot is refused with 2 needed
        // and 1 held.
        List<String> out = server.run("give Alice netherite_ingot 1", "Alice: /team tpahere");
        assertHas(out, "[Alice] " + en("tp_need_multiple_netherite", 2, "Netherite Ingot", 1));

        // With a second ingot, both teammates get a request to teleport to Alice.
        out = server.run("give Alice netherite_ingot 1", "Alice: /team tpahere");
        assertHas(out, "[Bob] " + en("tp_wants_you_to_tp", "Alice") + "[Accept](/tpaccept) [Deny](/tpdeny)");
        assertHas(out, "[Carol] " + en("tp_wants_you_to_tp", "Alice") + "[Accept](/tpaccept) [Deny](/tpdeny)");
        assertHas(out, "[Alice] " + en("tp_team_request_sent", 2));
    }

    /** Alice leads Red with Bob; Carol leads Blue with Dave. */
    private TestServer twoTeams(String... settings) throws Exception {
        TestServer server = new TestServer(dir, settings);
        server.run("join Alice", "join Bob", "join Carol", "join Dave", "Alice: /team add Red", "Carol: /team add Blue",
                "Alice: /team invite Bob", "Bob: /team accept Red", "Carol: /team invite Dave", "Dave: /team accept Blue");
        return server;
    }

    /** Red and Blue allied. */
    private TestServer allies() throws Exception {
        TestServer server = twoTeams();
        // Every /ally command is typed twice, once to ask and once to confirm, on both sides.
        server.run("Alice: /ally add Blue", "Alice: /ally add Blue", "Carol: /ally accept Red", "Carol: /ally accept Red");
        return server;
    }

    @Test
    void alliances() throws Exception {
        TestServer server = twoTeams();
        List<String> out = server.run("Alice: /ally add Blue");
        assertHas(out, "[Alice] " + en("ally_add_confirmation_question", "&fBlue"));
        // /ally confirm completes the pending add instead of repeating it.
        out = server.run("Alice: /ally confirm");
        assertHas(out, "[Alice] " + en("ally_request_sent", "&fBlue"));
        assertHas(out, "[Dave] " + en("ally_request_received", "&fRed"));
        // Only the leader Carol gets the accept and deny buttons; Dave just gets the notice.
        assertHas(out, "[Carol] [Accept](/team ally accept Red)  [Deny](/team ally deny Red)");

        // /team ally accept behaves as /ally accept, including the confirmation step.
        out = server.run("Carol: /team ally accept Red", "Carol: /team ally accept Red");
        assertHas(out, "[Carol] " + en("ally_accept_confirmation_question", "&fRed"));
        assertHas(out, "[Bob] " + en("ally_you_accepted", "&fBlue"));
        assertHas(out, "[Dave] " + en("ally_accepted", "&fRed"));

        out = server.run("Bob: /ally status", "/ally status Blue");
        // Status works for members and for the console by team name, each showing the other team
        // as active.
        assertHas(out, "[Bob] " + en("ally_status_current", "&fBlue&a (" + en("status_active") + ")"));
        assertHas(out, "[console] " + en("ally_status_current", "&fRed&a (" + en("status_active") + ")"));

        // Removal only starts the 72-hour termination. Dave's status shows a different colour
        // after the name, so only its start is matched.
        out = server.run("Alice: /ally remove", "Alice: /ally remove", "Dave: /ally status");
        assertHas(out, "[Alice] " + en("ally_removal_started", 72));
        assertHas(out, "[Carol] " + en("ally_removal_started_other_team", "&fRed", 72));
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[Dave] " + en("ally_status_current", "&fRed&f ("))), String.join("\n", out));
    }

    @Test
    void allyPvp() throws Exception {
        TestServer server = allies();
        // Ally PvP starts off, so a hit from an ally is cancelled.
        List<String> out = server.run("hit Dave Alice");
        assertHas(out, "[Dave] " + en("team_cannot_attack_ally"));
        assertHas(out, "hit cancelled");
        // Only Red turned its side on, so a hit on Alice is allowed while a hit on Dave is still
        // cancelled.
        out = server.run("Alice: /ally pvp on", "hit Dave Alice", "hit Alice Dave");
        assertHas(out, "[Bob] " + en("ally_pvp_enabled", "&fBlue"));
        assertEquals(List.of("hit allowed", "hit cancelled"), out.stream().filter(line -> line.startsWith("hit ")).toList());
    }

    @Test
    void allyChat() throws Exception {
        TestServer server = allies();
        // Erin belongs to neither team and shows that ally chat does not leak into public chat.
        server.run("join Erin");
        List<String> out = server.run("Bob: /ally chat", "Bob: together");
        String line = "&b[AC]&r&7[&fRed&7] &7Bob: &ftogether";
        assertHas(out, "[Bob] " + en("ally_chat_enabled"));
        assertHas(out, "[Alice] " + line);
        assertHas(out, "[Dave] " + line);
        assertLacks(out, "[Erin] " + line);
        // /allychat toggles the mode back off, so the next line is public.
        out = server.run("Bob: /allychat", "Bob: hi all");
        assertHas(out, "[Bob] " + en("ally_chat_disabled"));
        assertHas(out, "[Erin] &7[&fRed&7] &fBob&7: &fhi all");
    }

    @Test
    void privateMessages() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "join Carol");
        List<String> out = server.run("Alice: /msg Bob hi there");
        assertHas(out, "[Alice] " + en("msg_you_to_target", "Bob", "hi there"));
        assertHas(out, "[Bob] " + en("msg_from_sender", "Alice", "hi there"));
        // The receiver also hears a sound on each private message.
        assertHas(out, "[Bob sound] ENTITY_EXPERIENCE_ORB_PICKUP");
        out = server.run("Bob: /r hello back");
        assertHas(out, "[Alice] " + en("msg_from_sender", "Bob", "hello back"));
        // /rtoggle sends Bob's plain chat to his last partner, Alice, and Carol must see none of
        // it.
        out = server.run("Bob: /rtoggle", "Bob: secret");
        assertHas(out, "[Bob] " + en("rtoggle_enabled", "Alice"));
        assertHas(out, "[Alice] &7[&6Bob&7 -> &6You&7] &fsecret");
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[Carol]")), String.join("\n", out));
    }

    @Test
    void teleportRequests() throws Exception {
        // A one-second countdown checked every tick, so a two-tick-plus wait is enough.
        TestServer server = new TestServer(dir, "teleport.countdown_seconds: 1", "teleport.countdown_check_interval_ticks: 1");
        // Two ingots, with Bob placed at a known spot so that Alice's arrival can be checked.
        server.run("join Alice", "join Bob", "give Alice netherite_ingot 2", "move Bob 100 70 -20");
        List<String> out = server.run("Alice: /tpa Bob");
        assertHas(out, "[Alice] " + en("tp_request_sent", "Bob"));
        assertHas(out, "[Bob] " + en("tp_wants_to_tp_to_you", "Alice") + "[Accept](/tpaccept) [Deny](/tpdeny)");
        out = server.run("Bob: /tpaccept", "info Alice");
        // Action-bar text arrives with the colour codes stripped, so they are removed from the
        // expected line too.
        assertHas(out, "[Alice action bar] " + en("tp_teleporting_to", "Bob", 1).replaceAll("&.", ""));
        // One ingot is taken at accept, before the countdown ends.
        assertHas(out, "[info] inventory: NETHERITE_INGOT x1");
        out = server.run("wait 2", "info Alice");
        assertHas(out, "[Alice] " + en("tp_teleported_to", "Bob"));
        assertHas(out, "[Bob] " + en("tp_teleported_to_you", "Alice"));
        assertHas(out, "[info] location: world 100 70 -20");
    }

    @Test
    void teleportCost() throws Exception {
        TestServer server = new TestServer(dir);
        // Non-op Bob is refused. The console sets the cost to diamond, so Alice's netherite no
        // longer pays.
        List<String> out = server.run("join Alice", "join Bob", "Bob: /tpaset diamond", "/tpaset diamond",
                "give Alice netherite_ingot 1", "Alice: /tpa Bob");
        assertHas(out, "[Bob] " + en("admin_no_permission"));
        assertHas(out, "[console] " + en("tpaset_success", "Diamond"));
        assertHas(out, "[Alice] " + en("tp_need_netherite", "Diamond"));
        // With no item, usage names the current cost. An unknown item name is rejected.
        out = server.run("op Bob", "Bob: /tpaset", "Bob: /tpaset stone", "Bob: /tpaset nosuchitem");
        assertHas(out, "[Bob] " + en("usage_tpaset", "Diamond"));
        assertHas(out, "[Bob] " + en("tpaset_success", "Stone"));
        assertHas(out, "[Bob] " + en("tpaset_invalid_item", "nosuchitem"));
        server.restart();
        // The cost set by command is written to config.yml and survives a restart.
        assertEquals("stone", TestServer.yaml(server.data().resolve("config.yml"), "teleport.cost_item"));
        assertHas(server.run("join Alice", "join Bob", "Alice: /tpa Bob"), "[Alice] " + en("tp_need_netherite", "Stone"));
    }

    @Test
    void language() throws Exception {
        TestServer server = new TestServer(dir);
        // Bob joins with a Japanese client locale and gets Japanese without asking, while Alice
        // switches by command.
        List<String> out = server.run("join Alice", "join Bob ja_jp", "Alice: /team add Red", "Bob: /team add Blue",
                "Alice: /srnksmp lang ja", "Alice: /team list");
        assertHas(out, "[Alice] " + en("team_created", "Red"));
        Map<String, Object> japanese = TestServer.readYaml(server.data().resolve("lang/messages_ja.yml"));
        assertHas(out, "[Bob] " + japanese.get("team_created").toString().replace("{0}", "Blue"));
        assertHas(out, "[Alice] " + japanese.get("team_list_header"));
        // Alice's choice is saved to player_preferences.json.
        assertTrue(Files.readString(server.data().resolve("player_preferences.json")).contains("\"ja\""));

        // From the console, lang sets the server default. config.yml is then rewritten from the
        // Japanese template, which is checked by its first line.
        server.run("/srnksmp lang ja");
        Path config = server.data().resolve("config.yml");
        assertEquals("ja", TestServer.yaml(config, "system.default-language"));
        assertTrue(Files.readString(config).startsWith(Files.readString(Path.of("target/classes/config_ja.yml")).lines().findFirst().get()));
    }

    @Test
    void statusLookup() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob", "Alice: /team add Red", "quit Bob");
        List<String> out = server.run("Alice: /srnksmp status Bob", "/srnksmp status Alice", "/srnksmp status Red");
        assertHas(out, "[Alice] " + en("status_header", "Bob"));
        assertHas(out, "[Alice] " + en("status_offline"));
        // The last-seen time varies, so only the start of the line is matched.
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[Alice] " + en("status_last_seen", ""))), String.join("\n", out));
        assertHas(out, "[console] " + en("status_online"));
        assertHas(out, "[console] " + en("status_team", "Red"));
        // Given a team name, status prints team info. Its header is matched as fixed English text.
        assertHas(out, "[console] === Team Info: Red ===");
    }

    @Test
    void autoSpectator() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice", "join Bob");
        assertHas(server.run("Bob: /srnksmp autospec on"), "[Bob] " + en("specmode_no_permission"));
        // With autospec on, Bob's death puts him into spectator mode.
        List<String> out = server.run("op Alice", "Alice: /srnksmp autospec on", "die Bob", "info Bob");
        assertHas(out, "[Alice] " + en("specmode_enabled"));
        assertHas(out, "[info] game mode: SPECTATOR");
        // Turning it off moves spectators back to survival and tells them and the op who had
        // turned it on.
        out = server.run("/srnksmp autospec off", "info Bob");
        assertHas(out, "[Bob] " + en("specmode_changed_to_survival"));
        assertHas(out, "[Alice] " + en("specmode_notification_disabled", "CONSOLE"));
        assertHas(out, "[info] game mode: SURVIVAL");
    }

    @Test
    void reload() throws Exception {
        TestServer server = new TestServer(dir);
        Path config = server.data().resolve("config.yml");
        // Lowers the limit to 1 on disk before the reload.
        Files.writeString(config, Files.readString(config).replace("max_members: 12", "max_members: 1"));
        List<String> out = server.run("/srnksmp reload", "join Alice", "join Bob", "Alice: /team add Red", "Alice: /team invite Bob");
        assertHas(out, "[console] " + en("srnksmp_reloaded"));
        // A limit of 1 means the leader alone fills the team, so the invite is refused.
        assertHas(out, "[Alice] " + en("team_full", 1));
    }

    @Test
    void backup() throws Exception {
        TestServer server = new TestServer(dir);
        List<String> out = server.run("/srnksmp backup");
        String line = out.stream().filter(l -> l.startsWith("[console] ")).findFirst().orElseThrow();
        // Pulls the timestamp out of the success message to build the expected backup file names.
        String stamp = line.replaceAll(".*(\\d{8}_\\d{6}).*", "$1");
        assertEquals("[console] " + en("srnksmp_backup_success", stamp), line);
        for (String file : List.of("config_backup_" + stamp + ".yml", "teams_backup_" + stamp + ".json",
                "player_preferences_backup_" + stamp + ".json")) {
            assertTrue(Files.exists(server.data().resolve(file)), file);
        }
        assertHas(server.run("join Alice", "Alice: /srnksmp backup"), "[Alice] " + en("admin_no_permission"));
    }

    @Test
    void admin() throws Exception {
        TestServer server = twoTeams();
        // The console needs --confirm. With it the change is applied and members are told, while
        // non-op Bob is refused.
        List<String> out = server.run("/srnksmp admin Red pvp on", "/srnksmp admin Red pvp on --confirm", "Bob: /srnksmp admin Red delete");
        assertHas(out, "[console] &cConsole requires --confirm flag for safety.");
        assertHas(out, "[console] " + en("admin_team_pvp_enabled", "&fRed"));
        assertHas(out, "[Bob] " + en("admin_team_pvp_enabled_notify"));
        assertHas(out, "[Bob] " + en("admin_no_permission"));

        // An op player confirms by repeating the command instead of using the flag.
        out = server.run("op Carol", "Carol: /srnksmp admin Red remove Bob", "Carol: /srnksmp admin Red remove Bob");
        assertHas(out, "[Carol] " + en("team_confirm_remove", "Bob"));
        assertHas(out, "[Carol] " + en("admin_player_removed", "Bob", "Red"));
        assertHas(out, "[Bob] " + en("team_you_were_removed", "&fRed"));

        // The admin ally command creates the alliance at once. The rename keeps it, so Dave sees
        // Green as his active ally.
        out = server.run("/srnksmp admin Red ally add Blue --confirm", "/srnksmp admin Red name Green --confirm", "Dave: /ally status");
        assertHas(out, "[console] " + en("admin_ally_created", "&fRed", "&fBlue"));
        assertHas(out, "[Alice] " + en("team_name_changed", "&fGreen"));
        assertHas(out, "[Dave] " + en("ally_status_current", "&fGreen&a (" + en("status_active") + ")"));
    }

    @Test
    void help() throws Exception {
        TestServer server = new TestServer(dir);
        // Players see member commands but not admin help. The console sees admin help but not the
        // command to create a team.
        List<String> out = server.run("join Alice", "Alice: /team", "Alice: /ally", "Alice: /srnksmp", "/team", "/ally", "/srnksmp");
        for (String key : List.of("help_team_header", "help_team_add", "help_ally_pvp", "help_smp_reload")) {
            assertHas(out, "[Alice] " + en(key));
        }
        assertLacks(out, "[Alice] " + en("help_smp_admin"));
        for (String key : List.of("help_team_header", "help_team_list", "help_alliance_commands", "help_smp_admin")) {
            assertHas(out, "[console] " + en(key));
        }
        assertLacks(out, "[console] " + en("help_team_add"));
    }

    @Test
    void teamDisplay() throws Exception {
        TestServer server = twoTeams();
        List<String> out = server.run("info Bob");
        // The display name puts a space after the prefix and the tab-list name does not. The
        // scoreboard team carries the prefix.
        assertHas(out, "[info] display name: &7[&fRed&7] &fBob");
        assertHas(out, "[info] tab-list name: &7[&fRed&7]&fBob");
        assertHas(out, "[info] team: team_Red prefix: &7[&fRed&7]&r");

        // Carol and Dave are offline when Red asks. On joining, leader Carol gets the pending
        // request with buttons, and Dave is told to contact his leader.
        server.run("quit Carol", "quit Dave", "Alice: /ally add Blue", "Alice: /ally add Blue");
        out = server.run("join Carol", "join Dave", "info Carol");
        assertHas(out, "[info] display name: &7[&fBlue&7] &fCarol");
        assertHas(out, "[Carol] " + en("team_pending_alliance_requests", 1));
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[Carol] &7  From &fRed&7 (expires in ")
                && line.endsWith("[Accept](/team ally accept Red) [Deny](/team ally deny Red)")), String.join("\n", out));
        assertHas(out, "[Dave] " + en("team_contact_leader"));

        // Leaving takes two entries, ask and confirm. It clears the prefix and puts Bob in
        // no_team.
        out = server.run("Bob: /team leave", "Bob: /team leave", "info Bob");
        assertHas(out, "[info] display name: Bob");
        assertHas(out, "[info] team: no_team prefix: ");
    }

    @Test
    void tabCompletion() throws Exception {
        TestServer server = twoTeams();
        // A trailing space lists every subcommand. A partial word narrows the list, and arguments
        // such as colours, team names and on/off complete too.
        List<String> out = server.run("tab Alice /team ", "tab Alice /team co", "tab Alice /team de", "tab Alice /team color li", "tab Alice /ally add ",
                "tab Alice /team ally st", "tab Alice /ally pvp o");
        assertHas(out, "[tab] add invite accept decline remove leave delete leader status list message chat color name pvp light ally confirm tpahere");
        assertHas(out, "[tab] color confirm");
        assertHas(out, "[tab] decline delete");
        assertHas(out, "[tab] light_purple");
        assertHas(out, "[tab] Blue");
        assertHas(out, "[tab] status");
        assertHas(out, "[tab] on off");
    }

    @Test
    void persistence() throws Exception {
        TestServer server = twoTeams();
        // Before the restart: an alliance, a pending request from Green and Bob's Japanese
        // preference.
        server.run("join Erin", "Erin: /team add Green", "Alice: /ally add Blue", "Alice: /ally add Blue",
                "Carol: /ally accept Red", "Carol: /ally accept Red", "Erin: /ally add Red", "Erin: /ally add Red",
                "Bob: /srnksmp lang ja");
        server.restart();
        List<String> out = server.run("join Alice", "join Bob", "Alice: /team status", "Alice: /ally status");
        // Alice and Bob rejoined after the restart, so both show online.
        assertHas(out, "[Alice] " + en("team_status_members", 2, 12, "&a●&f Alice&7, &a●&f Bob"));
        assertHas(out, "[Alice] " + en("ally_status_current", "&fBlue&a (" + en("status_active") + ")"));
        assertHas(out, "[Alice] " + en("ally_status_pending_header"));
        // Bob's saved language survives, so the pending-request notice reaches him in Japanese.
        assertHas(out, "[Bob] " + String.valueOf(TestServer.readYaml(server.data().resolve("lang/messages_ja.yml")).get("team_pending_alliance_requests")).replace("{0}", "1"));
        // Both teams hold the one loaded alliance, so Blue's ally PvP reaches Red's side too.
        assertHas(server.run("join Carol", "Carol: /ally pvp on", "hit Alice Carol"), "hit allowed");
    }
}
