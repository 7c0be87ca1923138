package dev.lz1.srnkSMP;

import static dev.lz1.srnkSMP.TestServer.assertHas;
import static dev.lz1.srnkSMP.TestServer.assertLacks;
import static dev.lz1.srnkSMP.TestServer.en;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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
        assertEquals(Files.readString(Path.of("target/classes/config_en.yml")), Files.readString(data.resolve("config.yml")));
        for (String file : List.of("default_config/config_en.yml", "default_config/config_ja.yml", "lang/messages_en.yml",
                "lang/messages_ja.yml", "teams.json", "player_preferences.json")) {
            assertTrue(Files.exists(data.resolve(file)), file);
        }
        server.run("join Alice", "Alice: /team add Red");
        // The save after a change waits system.save_delay_ticks; stopping saves at once.
        server.stop();
        assertTrue(Files.readString(data.resolve("teams.json")).contains("\"Red\""));
    }

    @Test
    void createATeam() throws Exception {
        TestServer server = new TestServer(dir);
        List<String> out = server.run("join Alice", "join Bob", "Alice: /team add Red", "Bob: /team add Red",
                "Bob: /team add ABCDEFGHIJKLMNOPQ", "Alice: /team add Blue");
        assertHas(out, "[Alice] " + en("team_created", "Red"));
        assertHas(out, "[Bob] " + en("team_name_exists"));
        assertHas(out, "[Bob] " + en("team_name_too_long", 16));
        assertHas(out, "[Alice] " + en("team_already_in_team"));
    }
}
