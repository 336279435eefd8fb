/*
 * Checks the plugin's repeating tasks by moving the test scheduler forward. The top lists must
 * refresh on their own after baltop.refresh-seconds, and transaction log rows older than
 * transactions.retention-days must be deleted. Both tests read economy.db directly over JDBC and
 * poll with TestServer.await until the result shows.
 */
package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimedTasksTest {
    @TempDir
    Path folder;

    /**
     * Returns the first column of the first row, or -1 when the query gives no row; each call
     * opens its own connection to the file.
     */
    private static int count(TestServer test, String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + test.dataFolder() + "/economy.db");
             ResultSet rows = connection.createStatement().executeQuery(sql)) {
            return rows.next() ? rows.getInt(1) : -1;
        }
    }

    @Test
    void theTopListsRefreshByThemselves() throws Exception {
        try (TestServer test = new TestServer(folder).set("baltop.refresh-seconds", 10)
                .set("currencies.gems.enabled", true).start()) {
            test.run("join Steve");
            TestServer.await(() -> test.plugin.accounts().top().size() == 1, "the first refresh");
            // Alex joins and is paid after the first refresh, so the cached top list still holds
            // only Steve until the next timed refresh.
            test.run("join Alex", "/eco give Alex 50", "/eco give Alex 2 gems");
            assertEquals(1, test.plugin.accounts().top().size());
            // 200 ticks at 20 a second are the 10 seconds set as refresh-seconds.
            test.server.getScheduler().skipTicks(200);
            TestServer.await(() -> test.plugin.accounts().top().size() == 2
                    && test.plugin.currencies().top(test.plugin.currencies().get("gems")).size() == 2, "the timed refresh");
            // Alex, with 100 plus 50 against Steve's 100, leads the refreshed list.
            assertEquals("Alex", test.plugin.accounts().top().get(0).name());
        }
    }

    @Test
    void logRowsOlderThanTheRetentionAreRemoved() throws Exception {
        try (TestServer test = new TestServer(folder).set("transactions.retention-days", 1).start()) {
            test.run("join Steve", "/eco give Steve 5");
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + test.dataFolder() + "/economy.db");
                 PreparedStatement insert = connection.prepareStatement("INSERT INTO jpeconomy_transactions "
                         + "(time, type, target_name, amount) VALUES (?, 'ADMIN_GIVE', 'Steve', 10000)")) {
                // Two days back in milliseconds, past the one-day retention, while the /eco give
                // row just made stays inside it.
                insert.setLong(1, System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
                insert.executeUpdate();
            }
            assertEquals(2, count(test, "SELECT COUNT(*) FROM jpeconomy_transactions"));
            // Skips 1200 ticks, one minute at 20 a second, then waits for the cleanup to show in
            // the file.
            test.server.getScheduler().skipTicks(1200);
            TestServer.await(() -> {
                try {
                    return count(test, "SELECT COUNT(*) FROM jpeconomy_transactions") == 1;
                } catch (Exception error) {
                    // A read that throws counts as not done yet, so polling goes on instead of
                    // failing the test.
                    return false;
                }
            }, "the old row to go");
            // settle lets the queued work and its main-thread callbacks finish, so the log line is
            // there before it is read.
            test.settle();
            assertEquals(true, test.log().contains("Removed 1 transaction log entries older than 1 days."));
        }
    }
}
