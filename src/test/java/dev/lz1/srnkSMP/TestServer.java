package dev.lz1.srnkSMP;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lz1.standin.StandInServer;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.yaml.snakeyaml.Yaml;

/**
 * The built plugin (target/classes: classes, plugin.yml and resources) on the stand-in server,
 * in-process on a folder of the test's, driven by console lines as on the stand-in's console.
 */
class TestServer {
    private static final Path PLUGIN = Path.of("target", "classes");
    private static final Map<String, Object> ENGLISH = readYaml(PLUGIN.resolve("messages_en.yml"));

    private final Path folder;
    private final List<String> output = new ArrayList<>();
    private StandInServer server;

    /**
     * Starts the server on the folder. Each setting, "section.key: value", replaces that value of
     * the bundled config_en.yml, written as config.yml before the start.
     */
    TestServer(Path folder, String... settings) throws IOException {
        this.folder = folder;
        if (settings.length > 0) {
            Files.createDirectories(data());
            Files.writeString(data().resolve("config.yml"),
                    withSettings(Files.readString(PLUGIN.resolve("config_en.yml")), settings));
        }
        start();
    }

    void start() {
        server = StandInServer.start(folder, PLUGIN, output::add);
    }

    void stop() {
        server.stop();
    }

    void restart() {
        stop();
        start();
    }

    /** Runs the console lines and returns what they printed. */
    List<String> run(String... lines) {
        output.clear();
        for (String line : lines) {
            server.run(line);
        }
        return new ArrayList<>(output);
    }

    Path data() {
        return folder.resolve("plugins").resolve("srnkSMP");
    }

    /** An English message as the stand-in prints it to a player or the console. */
    static String en(String key, Object... args) {
        String text = String.valueOf(ENGLISH.get(key));
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    /** The stand-in's offline-mode UUID of a player name. */
    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static void assertHas(List<String> output, String line) {
        assertTrue(output.contains(line), () -> "missing: " + line + "\nin:\n" + String.join("\n", output));
    }

    static void assertLacks(List<String> output, String line) {
        assertFalse(output.contains(line), () -> "unexpected: " + line + "\nin:\n" + String.join("\n", output));
    }

    static Map<String, Object> readYaml(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Yaml().load(reader);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value at a dotted path of a YAML file. */
    static Object yaml(Path file, String path) {
        Object value = readYaml(file);
        for (String part : path.split("\\.")) {
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    private static String withSettings(String template, String... settings) {
        StringBuilder out = new StringBuilder();
        String section = "";
        for (String line : template.split("\n", -1)) {
            String trimmed = line.trim();
            if (!line.startsWith(" ") && trimmed.endsWith(":")) {
                section = trimmed.substring(0, trimmed.length() - 1) + ".";
            }
            for (String setting : settings) {
                String key = setting.substring(0, setting.indexOf(':'));
                if (trimmed.startsWith(key.substring(key.lastIndexOf('.') + 1) + ":")
                        && (section + trimmed).startsWith(key + ":")) {
                    line = line.substring(0, line.length() - trimmed.length())
                            + key.substring(key.lastIndexOf('.') + 1) + setting.substring(setting.indexOf(':'));
                }
            }
            out.append(line).append('\n');
        }
        return out.toString();
    }
}
