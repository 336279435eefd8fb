/* Stand-in for Paper's InvalidConfigurationException: a file that is not valid YAML of sections. */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }
}
