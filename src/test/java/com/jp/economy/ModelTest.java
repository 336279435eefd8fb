/*
 * Unit checks of the account's unsaved-write counter and of the Text helpers, plus one server test
 * that plants a history row whose type the plugin does not know.
 */
package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jp.economy.model.Account;
import com.jp.economy.util.Text;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.UUID;

import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelTest {
    @TempDir
    Path folder;

    @Test
    void anAccountWithTwoQueuedChangesStaysUnsavedUntilBothAreWritten() {
        // Each markUnsaved queues one pending write and each markSaved clears one, so the account
        // stays unsaved while any write is still pending.
        Account account = new Account(UUID.randomUUID(), "Steve", 0, true);
        account.markUnsaved();
        account.markUnsaved();
        account.markSaved();
        assertTrue(account.hasUnsaved());
        account.markSaved();
        assertFalse(account.hasUnsaved());
        // A markSaved with nothing pending must not make the next change look already saved.
        account.markSaved();
        account.markUnsaved();
        assertTrue(account.hasUnsaved());
    }

    @Test
    void textTurnsMiniMessageIntoPlainLegacyAndUprightItemText() {
        assertEquals("Hello Steve", PlainTextComponentSerializer.plainText().serialize(Text.parse("<red>Hello</red> <bold>Steve")));
        assertEquals("§c5 Gems", Text.toLegacy("<red>5 Gems"));
        // Item names come out non-italic unless italic is asked for, while an explicit italic tag
        // in lore is kept.
        assertEquals(TextDecoration.State.FALSE, Text.item("<gold>Note").decoration(TextDecoration.ITALIC));
        assertEquals(TextDecoration.State.TRUE, Text.lore(java.util.List.of("<italic>x")).get(0).decoration(TextDecoration.ITALIC));
    }

    @Test
    void aHistoryRowOfAnUnknownTypeIsSkipped() throws Exception {
        try (TestServer test = new TestServer(folder).start()) {
            test.run("join Steve", "/eco give Steve 5");
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + test.dataFolder() + "/economy.db");
                 PreparedStatement insert = connection.prepareStatement("INSERT INTO jpeconomy_transactions "
                         + "(time, type, target, target_name, amount) VALUES (?, 'OLD_KIND', ?, 'Steve', 70000)")) {
                insert.setLong(1, System.currentTimeMillis());
                insert.setString(2, Server.uuidOf("Steve").toString());
                insert.executeUpdate();
            }
            test.run("/eco history Steve");
            test.assertSaid("console", "+$5.00 Admin give from CONSOLE");
            // The row of unknown type is dropped from the listing, while the known give row still
            // shows.
            test.assertNotSaid("console", "$7.00");
        }
    }
}
