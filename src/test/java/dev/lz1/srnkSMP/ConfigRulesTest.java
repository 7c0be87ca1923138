/*
 * Checks how ConfigManager handles bad values on /srnksmp reload and how it upgrades an older
 * config.yml. The first test hand-edits four keys of a running server's config to invalid values.
 * It then checks three things: the reload warning, that the previous value is written back, and
 * that the plugin really uses the previous value. The second test writes a version 0 file before
 * start. It expects a timestamped backup, a migrated file that keeps the user's value, and no
 * migration when auto_upgrade.config is false.
 */
package dev.lz1.srnkSMP;

import static dev.lz1.srnkSMP.TestServer.assertHas;
import static dev.lz1.srnkSMP.TestServer.en;
import static dev.lz1.srnkSMP.TestServer.readYaml;
import static dev.lz1.srnkSMP.TestServer.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ConfigManager's validation on /srnksmp reload and the migration of an older config.yml.
 */
class ConfigRulesTest {

    /**
     * The Japanese message file as built into target/classes. It gives the expected text once the
     * default language is ja.
     */
    private static final Path JAPANESE = Path.of("target", "classes", "messages_ja.yml");

    @TempDir
    Path dir;

    @Test
    void invalidValuesOnReloadAreReplacedByThePreviousOnesAndSaved() throws Exception {
        // Previous values that differ from the built-in defaults, so "previous" and "default" differ.
        TestServer server = new TestServer(dir, "team.max_members: 2", "confirmation.expire_seconds: 7",
                "teleport.cost_item: diamond", "system.default-language: ja");
        Path config = server.data().resolve("config.yml");
        edit(config, "max_members", "lots");
        edit(config, "expire_seconds", "0");
        edit(config, "cost_item", "nosuchitem");
        edit(config, "default-language", "xx");

        // Each warning must name the key, the rejected value and the previous value used instead.
        List<String> out = server.run("/srnksmp reload");
        assertWarned(out, "'team.max_members': lots", "previous value: 2");
        assertWarned(out, "'confirmation.expire_seconds': 0", "previous value: 7");
        assertWarned(out, "'teleport.cost_item': nosuchitem", "previous value: diamond");
        assertWarned(out, "Invalid language 'xx'", "previous value: ja");

        // The kept values are also written back into config.yml, replacing the invalid text.
        assertEquals(2, yaml(config, "team.max_members"));
        assertEquals(7, yaml(config, "confirmation.expire_seconds"));
        assertEquals("diamond", yaml(config, "teleport.cost_item"));
        assertEquals("ja", yaml(config, "system.default-language"));

        // The default language stayed ja, so the console gets the Japanese word for "none".
        assertHas(server.run("/team list"), "[console] " + readYaml(JAPANESE).get("none"));
        out = server.run("join Alice", "join Bob", "join Carol", "Alice: /team add Red", "Alice: /team invite Bob",
                "Bob: /team accept Red", "Alice: /team invite Carol", "Alice: /team delete", "Carol: /tpa Bob");
        // The kept values take effect: a limit of 2 makes Red full after Bob, the prompt states 7
        // seconds, and /tpa asks for a diamond.
        assertHas(out, "[Alice] " + en("team_full", 2));
        assertHas(out, "[Alice] " + en("team_confirm_prompt", 7));
        assertHas(out, "[Carol] " + en("tp_need_netherite", "Diamond"));
    }

    @Test
    void olderConfigIsBackedUpAndMigratedKeepingUserValues() throws Exception {
        Path data = dir.resolve("plugins").resolve("srnkSMP");
        Files.createDirectories(data);
        // A config at version 0 holding one user value that differs from the default.
        Files.writeString(data.resolve("config.yml"), "version: 0\nteam:\n  max_members: 5\n");

        TestServer server = new TestServer(dir);
        Path config = data.resolve("config.yml");
        // Migration raises the version to 1 and keeps max_members at 5.
        assertEquals(1, yaml(config, "version"));
        assertEquals(5, yaml(config, "team.max_members"));
        // Keys the old file lacked come from the bundled template.
        assertEquals("netherite_ingot", yaml(config, "teleport.cost_item"));
        try (Stream<Path> files = Files.list(data)) {
            // A backup named with an eight-digit date and six-digit time, holding the file as it
            // was before migration.
            List<Path> backups = files.filter(f -> f.getFileName().toString().matches("config_backup_\\d{8}_\\d{6}\\.yml")).toList();
            assertEquals(1, backups.size(), "one config_backup_<timestamp>.yml");
            assertEquals(0, yaml(backups.get(0), "version"));
        }

        List<String> out = server.run("join Alice", "Alice: /team add Red", "/team list");
        // The migrated limit of 5 appears as the team maximum in the list.
        assertHas(out, "[console] " + en("team_list_entry", "&fRed", "Alice", 1, 5));
        server.stop();

        // With auto_upgrade.config false, an older config.yml is left as it is.
        String older = "version: 0\nauto_upgrade:\n  config: false\n";
        Files.writeString(config, older);
        server.start();
        // The whole file is compared, so even a rewrite with the same values would fail.
        assertEquals(older, Files.readString(config));
    }

    /** Replaces the value of the first line holding that key, as a hand edit would. */
    private static void edit(Path file, String key, String value) throws IOException {
        String text = Files.readString(file);
        // (?m) makes ^ and $ match at each line, so the first line with that key is replaced.
        // Group 1 keeps the indentation. The quoting treats key and value characters literally.
        String edited = text.replaceFirst("(?m)^(\\s*)" + Pattern.quote(key) + ":.*$",
                "$1" + Matcher.quoteReplacement(key + ": " + value));
        // Fails when the key is not found, so a test cannot pass on an unchanged file.
        assertNotEquals(text, edited, "no line for " + key);
        Files.writeString(file, edited);
    }

    private static void assertWarned(List<String> output, String... parts) {
        // A warning must come from the plugin's logger, and all given parts must appear in that
        // same line.
        assertTrue(output.stream().anyMatch(line -> line.startsWith("[WARNING] [srnkSMP] ")
                && Stream.of(parts).allMatch(line::contains)),
                () -> "no warning with " + List.of(parts) + " in:\n" + String.join("\n", output));
    }
}
