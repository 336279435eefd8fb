/* Stand-in for Paper's FileConfiguration: a root section that is read from and written to a file. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

public abstract class FileConfiguration extends ConfigurationSection {
    /** The header: the comment lines at the top of the file, above a blank line. */
    public static final class Options {
        private List<String> header = new ArrayList<>();

        public List<String> getHeader() {
            return new ArrayList<>(header);
        }

        public Options setHeader(List<String> lines) {
            header = lines == null ? new ArrayList<>() : new ArrayList<>(lines);
            return this;
        }
    }

    private final Options options = new Options();

    public Options options() {
        return options;
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) {
            Files.createDirectories(file.getParentFile().toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }
}
