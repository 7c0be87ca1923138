// Part of the srnkSMP stand-in server (stand-in for a Paper server's plugin.yml reader): what the host needs from plugin.yml.
package dev.lz1.standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** A plugin's name, version, main class, commands and permission defaults, read from plugin.yml. */
final class PluginDescription {
    final String name;
    final String version;
    final String main;
    /** The commands by lower-case name. */
    final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    /** Each declared permission's default ("op", "true", "false" or "not op") by lower-case node. */
    final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    private PluginDescription(Map<?, ?> yaml) throws IOException {
        name = required(yaml, "name");
        main = required(yaml, "main");
        // A missing version gives an empty string here, whereas Bukkit's plugin.yml reader rejects
        // a file without a version.
        version = yaml.get("version") == null ? "" : String.valueOf(yaml.get("version"));
        for (Map.Entry<?, ?> entry : section(yaml.get("commands")).entrySet()) {
            Map<?, ?> command = section(entry.getValue());
            String commandName = String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT);
            String usage = command.get("usage") == null ? "" : String.valueOf(command.get("usage"));
            List<String> aliases = new ArrayList<>();
            Object aliasValue = command.get("aliases");
            if (aliasValue instanceof List) {
                for (Object alias : (List<?>) aliasValue) {
                    aliases.add(String.valueOf(alias).toLowerCase(Locale.ROOT));
                }
            } else if (aliasValue != null) {
                aliases.add(String.valueOf(aliasValue).toLowerCase(Locale.ROOT));
            }
            commands.put(commandName, new PluginCommand(commandName, usage, aliases));
        }
        for (Map.Entry<?, ?> entry : section(yaml.get("permissions")).entrySet()) {
            Object value = section(entry.getValue()).get("default");
            // A permission with no default stores false here, where Bukkit's default is op; for
            // the checks in StandInServer.hasPermission both refuse non-operators.
            String defaultValue = value == null ? "false" : String.valueOf(value).trim().toLowerCase(Locale.ROOT);
            if (defaultValue.equals("!op") || defaultValue.equals("notop") || defaultValue.equals("not_op")) {
                defaultValue = "not op";
            }
            permissionDefaults.put(String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT), defaultValue);
        }
    }

    static PluginDescription read(InputStream in) throws IOException {
        Object yaml;
        try (InputStream stream = in) {
            yaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (YAMLException e) {
            throw new IOException("plugin.yml is not valid YAML: " + e.getMessage(), e);
        }
        if (!(yaml instanceof Map)) {
            throw new IOException("plugin.yml holds no keys");
        }
        return new PluginDescription((Map<?, ?>) yaml);
    }

    String fullName() {
        return version.isEmpty() ? name : name + " v" + version;
    }

    private static String required(Map<?, ?> yaml, String key) throws IOException {
        Object value = yaml.get(key);
        if (value == null || String.valueOf(value).isBlank()) {
            throw new IOException("plugin.yml has no " + key);
        }
        return String.valueOf(value).trim();
    }

    private static Map<?, ?> section(Object value) {
        return value instanceof Map ? (Map<?, ?>) value : Map.of();
    }
}
