package dev.lz1.srnkSMP;

import static dev.lz1.srnkSMP.TestServer.assertHas;
import static dev.lz1.srnkSMP.TestServer.en;
import static dev.lz1.srnkSMP.TestServer.uuid;
import static dev.lz1.srnkSMP.TestServer.readYaml;
import static dev.lz1.srnkSMP.TestServer.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Language files and the choice of language: migration of an outdated file, fallbacks to English,
 * and the console's default language.
 */
class LanguageRulesTest {

    private static final Path BUNDLED_JA = Path.of("target", "classes", "messages_ja.yml");
    private static final Map<String, Object> JAPANESE = readYaml(BUNDLED_JA);

    @TempDir
    Path dir;

    @Test
    void outdatedLanguageFileIsMigratedKeepingEditedTexts() throws Exception {
        Path lang = data().resolve("lang");
        Files.createDirectories(lang);
        Files.writeString(lang.resolve("messages_en.yml"), "version: 0\nteam_created: '&bSquad {0} is up!'\n");

        TestServer server = new TestServer(dir);
        List<String> out = server.run("join Alice", "Alice: /team add Red", "Alice: /team");
        assertHas(out, "[Alice] &bSquad Red is up!");
        // A key the old file lacked.
        assertHas(out, "[Alice] " + en("help_team_header"));

        assertEquals(1, yaml(lang.resolve("messages_en.yml"), "version"));
        try (Stream<Path> files = Files.list(lang)) {
            assertEquals(1, files.filter(f -> f.getFileName().toString()
                    .matches("messages_en_backup_\\d{8}_\\d{6}\\.yml")).count(), "one messages_en_backup_<timestamp>.yml");
        }
    }

    @Test
    void unknownLanguagesAndMissingKeysFallBackToEnglish() throws Exception {
        Files.createDirectories(data().resolve("lang"));
        Files.writeString(data().resolve("player_preferences.json"), "{\"" + uuid("Alice") + "\": \"fr\"}");
        // The bundled Japanese file, still version 1, without one key.
        String japanese = Files.readAllLines(BUNDLED_JA, StandardCharsets.UTF_8).stream()
                .filter(line -> !line.startsWith("team_created:"))
                .collect(Collectors.joining("\n", "", "\n"));
        Files.writeString(data().resolve("lang").resolve("messages_ja.yml"), japanese);

        TestServer server = new TestServer(dir);
        // A stored preference for a language without a file: English, not the client's Japanese.
        List<String> out = server.run("join Alice ja_jp", "Alice: /team list");
        assertHas(out, "[Alice] " + en("none"));

        // A key missing from the Japanese file: that message in English, the others in Japanese.
        out = server.run("join Bob ja_jp", "Bob: /team add Blue", "Bob: /team add Green");
        assertHas(out, "[Bob] " + en("team_created", "Blue"));
        assertHas(out, "[Bob] " + JAPANESE.get("team_already_in_team"));

        // A player cannot pick a language without a file; the stored one stays.
        out = server.run("Alice: /srnksmp lang xx", "Alice: /srnksmp lang");
        assertTrue(out.contains("[Alice] " + en("srnksmp_lang_invalid", "en, ja"))
                || out.contains("[Alice] " + en("srnksmp_lang_invalid", "ja, en")), String.join("\n", out));
        assertHas(out, "[Alice] " + en("srnksmp_lang_current", "fr"));
    }

    @Test
    void consoleRepliesUseTheServerDefaultWhichCannotBeAuto() throws Exception {
        TestServer server = new TestServer(dir);
        assertHas(server.run("/srnksmp lang auto"), "[console] " + en("srnksmp_lang_console_no_auto"));
        assertEquals("en", yaml(server.data().resolve("config.yml"), "system.default-language"));

        List<String> out = server.run("/srnksmp lang ja", "/team list", "join Alice", "Alice: /team list");
        assertHas(out, "[console] " + JAPANESE.get("none"));
        // Players keep their own language.
        assertHas(out, "[Alice] " + en("none"));
    }

    private Path data() {
        return dir.resolve("plugins").resolve("srnkSMP");
    }
}
