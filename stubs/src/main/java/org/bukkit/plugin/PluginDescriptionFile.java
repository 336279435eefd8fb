/* Stand-in for Paper's plugin.yml description: name, version, main class, commands and permissions. */
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(String text) {
        this.yaml = new Yaml().load(text);
    }

    public String getName() {
        // A missing name gives the text null here, where Paper refuses the plugin.yml.
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    /** Each permission with its default: true, false, op or not op. */
    public Map<String, String> getPermissionDefaults() {
        Map<String, String> defaults = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : section("permissions").entrySet()) {
            Object value = entry.getValue() == null ? null : entry.getValue().get("default");
            // A permission without a default gets op here, whatever the file's default-permission
            // key says; Paper applies that key in this case.
            defaults.put(entry.getKey(), value == null ? "op" : String.valueOf(value));
        }
        return defaults;
    }

    /** The commands of plugin.yml, owned by the plugin. */
    public List<PluginCommand> createCommands(Plugin plugin) {
        List<PluginCommand> commands = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : section("commands").entrySet()) {
            Map<String, Object> command = entry.getValue() == null ? Map.of() : entry.getValue();
            Object aliases = command.get("aliases");
            List<String> aliasList = new ArrayList<>();
            if (aliases instanceof List<?> list) {
                list.forEach(alias -> aliasList.add(String.valueOf(alias)));
            } else if (aliases != null) {
                aliasList.add(String.valueOf(aliases));
            }
            Object permission = command.get("permission");
            commands.add(new PluginCommand(entry.getKey(), String.valueOf(command.getOrDefault("usage", "/<command>")),
                    aliasList, permission == null ? null : String.valueOf(permission), plugin));
        }
        return commands;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        Object value = yaml.get(key);
        return value instanceof Map<?, ?> map ? (Map<String, Map<String, Object>>) map : Map.of();
    }
}
