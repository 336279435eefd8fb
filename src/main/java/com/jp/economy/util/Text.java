/*
 * Turns MiniMessage text into Adventure components for chat and items, and into legacy
 * section-sign color text for placeholders.
 */
package com.jp.economy.util;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Turns MiniMessage text into what the server shows: chat components, upright item names and lore,
 * and legacy text for PlaceholderAPI, which hands placeholders on as plain strings.
 */
public final class Text {

    private Text() {}

    public static Component parse(String miniMessage) {
        return MiniMessage.miniMessage().deserialize(miniMessage);
    }

    /** An item name: not italic unless the text itself asks for it. */
    public static Component item(String miniMessage) {
        return parse(miniMessage).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    public static List<Component> lore(List<String> lines) {
        List<Component> lore = new ArrayList<>();
        for (String line : lines) {
            lore.add(item(line));
        }
        return lore;
    }

    public static String toLegacy(String miniMessage) {
        return LegacyComponentSerializer.legacySection().serialize(parse(miniMessage));
    }
}
