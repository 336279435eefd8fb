/*
 * Stand-in for Paper's YamlConfiguration: reads and writes YAML through SnakeYAML's node tree, so
 * that the comments above each key, the comments beside a value and the header survive a load and
 * a save.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    /** Turns a scalar or list node into its Java value. */
    private static final class Values extends SafeConstructor {
        Values(LoaderOptions options) {
            super(options);
        }

        Object value(Node node) {
            return constructObject(node);
        }
    }

    /**
     * The loader keeps SnakeYAML's default limits on aliases and on input size, which Bukkit
     * raises to the largest int so that large or alias-heavy files still load.
     */
    private final LoaderOptions loaderOptions = new LoaderOptions();
    private final DumperOptions dumperOptions = new DumperOptions();
    private final Representer representer;
    private final Yaml yaml;

    public YamlConfiguration() {
        loaderOptions.setProcessComments(true);
        dumperOptions.setProcessComments(true);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setWidth(4096);
        representer = new Representer(dumperOptions);
        yaml = new Yaml(new Values(loaderOptions), representer, dumperOptions, loaderOptions);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (NoSuchFileException missing) {
            // a file that is not there yet reads as empty
        } catch (IOException | InvalidConfigurationException error) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, error);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (reader) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            for (int read; (read = reader.read(buffer)) >= 0; ) {
                text.append(buffer, 0, read);
            }
            config.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException error) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream", error);
        }
        return config;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Node node;
        try {
            node = yaml.compose(new StringReader(contents));
        } catch (YAMLException error) {
            throw new InvalidConfigurationException(error.getMessage());
        }
        clear();
        options().setHeader(null);
        if (node == null) {
            return;
        }
        if (!(node instanceof MappingNode mapping)) {
            throw new InvalidConfigurationException("The top level is not a map of keys");
        }
        read(mapping, this);
        // Comments after the last key are dropped here, while Bukkit keeps them as the footer and
        // writes them back on save.
        splitHeader(mapping);
    }

    private void read(MappingNode node, ConfigurationSection section) {
        Values values = new Values(loaderOptions);
        for (NodeTuple tuple : node.getValue()) {
            String key = String.valueOf(values.value(tuple.getKeyNode()));
            Node value = tuple.getValueNode();
            // A map always becomes a section here, even one with a == key, which Bukkit
            // deserializes into a ConfigurationSerializable object.
            if (value instanceof MappingNode child) {
                read(child, section.createSection(key));
            } else {
                section.set(key, values.value(value));
            }
            section.setComments(key, lines(tuple.getKeyNode().getBlockComments()));
            List<CommentLine> inline = value instanceof MappingNode ? tuple.getKeyNode().getInLineComments()
                    : value.getInLineComments();
            section.setInlineComments(key, lines(inline));
        }
    }

    /** The comments above the first key, up to their last blank line, are the file's header. */
    private void splitHeader(MappingNode node) {
        if (node.getValue().isEmpty()) {
            return;
        }
        String first = String.valueOf(new Values(loaderOptions).value(node.getValue().get(0).getKeyNode()));
        List<String> above = getComments(first);
        int blank = above.lastIndexOf(null);
        if (blank > 0) {
            options().setHeader(above.subList(0, blank));
            setComments(first, above.subList(blank + 1, above.size()));
        }
    }

    @Override
    public String saveToString() {
        MappingNode node = write(this);
        List<String> header = options().getHeader();
        if (!header.isEmpty() && !node.getValue().isEmpty()) {
            Node firstKey = node.getValue().get(0).getKeyNode();
            List<CommentLine> above = new ArrayList<>(comments(header, CommentType.BLOCK));
            above.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            if (firstKey.getBlockComments() != null) {
                above.addAll(firstKey.getBlockComments());
            }
            firstKey.setBlockComments(above);
        }
        if (node.getValue().isEmpty()) {
            return "";
        }
        StringWriter out = new StringWriter();
        yaml.serialize(node, out);
        return out.toString();
    }

    private MappingNode write(ConfigurationSection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key, null);
            Node keyNode = representer.represent(key);
            Node valueNode = value instanceof ConfigurationSection child ? write(child) : representer.represent(value);
            keyNode.setBlockComments(comments(section.getComments(key), CommentType.BLOCK));
            List<CommentLine> inline = comments(section.getInlineComments(key), CommentType.IN_LINE);
            if (valueNode instanceof MappingNode) {
                keyNode.setInLineComments(inline);
            } else {
                valueNode.setInLineComments(inline);
            }
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static List<String> lines(List<CommentLine> comments) {
        List<String> lines = new ArrayList<>();
        if (comments != null) {
            for (CommentLine comment : comments) {
                String value = comment.getValue();
                lines.add(comment.getCommentType() == CommentType.BLANK_LINE ? null
                        : value.startsWith(" ") ? value.substring(1) : value);
            }
        }
        return lines;
    }

    private static List<CommentLine> comments(List<String> lines, CommentType type) {
        List<CommentLine> comments = new ArrayList<>();
        for (String line : lines) {
            comments.add(line == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, " " + line, type));
        }
        return comments;
    }
}
