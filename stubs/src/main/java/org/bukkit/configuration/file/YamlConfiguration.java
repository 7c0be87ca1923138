// Stand-in for the Bukkit server API's YamlConfiguration, for the srnkSMP stand-in server: only the members srnkSMP calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration kept as YAML: block style, two-space indent. */
public class YamlConfiguration extends FileConfiguration {

    @Override
    protected Map<String, Object> parse(String text) throws IOException {
        Object document;
        try {
            document = newYaml().load(text);
        } catch (YAMLException e) {
            throw new IOException("Invalid YAML: " + e.getMessage(), e);
        }
        if (document == null) {
            return null;
        }
        if (!(document instanceof Map)) {
            throw new IOException("Invalid YAML: the top level is not a map of keys");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) document;
        return map;
    }

    @Override
    protected String saveToString() {
        if (getRoot().isEmpty()) {
            return "";
        }
        return newYaml().dump(getRoot());
    }

    /** Reads the file; a missing or broken file gives an empty configuration and a logged warning. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | RuntimeException e) {
            Bukkit.getLogger().log(Level.WARNING, "Cannot load " + file + ": " + e);
        }
        return config;
    }

    /** Reads the reader; broken text gives an empty configuration and a logged warning. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | RuntimeException e) {
            Bukkit.getLogger().log(Level.WARNING, "Cannot load configuration from stream: " + e);
        }
        return config;
    }

    private static Yaml newYaml() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setIndicatorIndent(0);
        dumper.setAllowUnicode(true);
        dumper.setWidth(4096);
        LoaderOptions loader = new LoaderOptions();
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }
}
