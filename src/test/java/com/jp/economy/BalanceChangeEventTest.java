package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jp.economy.api.BalanceChangeEvent;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Plays another plugin that listens for balance changes. */
class BalanceChangeEventTest {
    @TempDir
    Path folder;

    public static final class Recorder implements Listener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @EventHandler
        public void onChange(BalanceChangeEvent event) {
            events.add(event.getName() + " " + event.getCurrency() + " " + event.getOldBalance().stripTrailingZeros().toPlainString()
                    + "->" + event.getNewBalance().stripTrailingZeros().toPlainString() + " " + event.getType()
                    + (Bukkit.isPrimaryThread() ? "" : " OFF THE MAIN THREAD"));
        }
    }

    @Test
    void anotherPluginGetsOneEventPerChangeOnTheMainThread() throws Exception {
        try (TestServer test = new TestServer(folder).set("currencies.gems.enabled", true).start()) {
            Recorder recorder = new Recorder();
            test.sync(() -> test.server.getPluginManager().registerEvents(recorder, test.server.getPluginManager().getPlugin("Vault")));
            test.run("join Steve", "join Alex", "/eco give Steve 5", "Steve: /pay Alex 10", "/eco set Alex 3 gems");
            Economy economy = test.server.getServicesManager().load(Economy.class);
            economy.depositPlayer(test.player("Alex"), 1);
            TestServer.await(() -> recorder.events.size() == 5, "five events");
            assertEquals(List.of("Steve money 100->105 ADMIN_GIVE", "Steve money 105->95 PAY", "Alex money 100->110 PAY",
                    "Alex gems 0->3 ADMIN_SET", "Alex money 110->111 PLUGIN_DEPOSIT"), recorder.events);
        }
    }
}
