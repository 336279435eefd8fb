/*
 * Registers a Bukkit command for each currency that lists command names, and runs the subcommands
 * those commands lead to. register first clears whatever its last call put into the server's
 * command map. It then adds one CurrencyCommand per currency whose main name is free, and keeps
 * each one in registered so unregister can pull exactly those back out. Each command looks its
 * currency up again by id and hands the arguments to handle, which routes to balance, pay, top or
 * adjust. Player lookups reply from the callback of an asynchronous account lookup, and top also
 * accepts a null label, in which case its footer points at baltop.
 */
package com.jp.economy.command;

import com.google.gson.JsonObject;
import com.jp.economy.JPEconomy;
import com.jp.economy.config.MessageService;
import com.jp.economy.config.Settings;
import com.jp.economy.model.Account;
import com.jp.economy.model.Currency;
import com.jp.economy.model.TopEntry;
import com.jp.economy.model.TransactionType;
import com.jp.economy.service.AccountService;
import com.jp.economy.service.CurrencyService;
import com.jp.economy.util.Money;
import com.jp.economy.util.Sounds;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * The currencies that list commands of their own, such as {@code /credits} and {@code /gems}.
 * <p>
 * Each owns a real command, not a redirect of another one. Its first argument picks a subcommand:
 * the balance, {@code pay}, {@code top}, {@code help} and, for admins, {@code give}, {@code take}
 * and {@code set}. A currency that never claims a command for itself still works under
 * {@code /eco}, {@code /pay} and {@code /baltop}.
 * <p>
 * Aliases are registered with the same command, as long as nothing else already uses them.
 * <p>
 * The commands are taken out of the server's command table again on every new registration.
 */
public final class CurrencyCommands {

    private final JPEconomy plugin;
    private final Settings settings;
    private final MessageService messages;
    private final AccountService accounts;
    private final CurrencyService currencies;

    /** The commands put into the server, so they can be taken out again. */
    private final List<Command> registered = new ArrayList<>();

    /**
     * Reads the plugin's settings, messages and account and currency services once, here; every
     * subcommand and the nested command class use these same references.
     */
    public CurrencyCommands(JPEconomy plugin) {
        this.plugin = plugin;
        this.settings = plugin.settings();
        this.messages = plugin.messages();
        this.accounts = plugin.accounts();
        this.currencies = plugin.currencies();
    }

    /**
     * The name a message calls a currency by: its plural, such as {@code gems}.
     */
    private String name(Currency currency) {
        return currency.plural();
    }

    /**
     * The currency a command names, or {@code null} after a message listing every id it could
     * have meant.
     */
    public Currency find(CommandSender sender, String input) {
        Currency currency = currencies.get(input);
        // On a miss every known id is listed so the sender sees the valid choices, and with no
        // currencies at all the list reads as a dash. The message is already sent when null comes
        // back, so callers only need to stop.
        if (currency == null) {
            List<String> ids = new ArrayList<>();
            currencies.all().forEach(entry -> ids.add(entry.id()));
            messages.send(sender, "currency.unknown",
                    "input", input, "list", ids.isEmpty() ? "-" : String.join(", ", ids));
        }
        return currency;
    }

    /** Puts in the server every currency that has asked to be a command and may be registered. */
    public void register() {
        unregister(); // clears the last run first
        CommandMap map = Bukkit.getCommandMap();
        // Currencies with an empty command list are skipped and stay reachable only through the
        // shared commands.
        for (Currency currency : currencies.all()) {
            if (currency.commands().isEmpty()) {
                continue;
            }
            // The first listed name becomes the command and the rest are alias candidates; for
            // gems, g, gem the main name is gems and g and gem are aliases.
            String main = currency.commands().get(0);

            // A command already used by the server or another plugin stays with its owner.
            Command existing = map.getKnownCommands().get(main);
            // Only a foreign command blocks the name: a CurrencyCommand found under it does not,
            // so a currency command can take the name over, while anything else keeps it.
            if (existing != null && !(existing instanceof CurrencyCommand)) {
                plugin.getLogger().info("/" + main + " is already used; " + currency.id()
                        + " still works with /eco, /pay and /baltop.");
                continue;
            }

            // An alias taken elsewhere must not cost the currency its real command, so aliases go
            // in when they can and are quietly dropped when they cannot.
            List<String> aliases = new ArrayList<>();
            // subList(1, size) is empty when only the main name is listed, so such a currency gets
            // no aliases.
            for (String alias : currency.commands().subList(1, currency.commands().size())) {
                if (map.getKnownCommands().get(alias) == null) {
                    aliases.add(alias);
                }
            }

            Command command = new CurrencyCommand(this, currency.id(), main, aliases);
            // The lower-cased plugin name is the fallback prefix, so the command is also reachable
            // in the prefix:name form.
            map.register(plugin.getName().toLowerCase(Locale.ROOT), command);
            // Kept so that unregister removes these exact objects and nothing registered by
            // others.
            registered.add(command);
        }

        // Resends the command list to clients where the server offers it; failures are ignored.
        try {
            // syncCommands is looked up by reflection on the server's own class, so a server
            // without that method skips the resend instead of failing the registration.
            Bukkit.getServer().getClass().getMethod("syncCommands").invoke(Bukkit.getServer());
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /** Takes the commands out again, so a removed or disabled currency leaves nothing pointing at it. */
    public void unregister() {
        CommandMap map = Bukkit.getCommandMap();
        for (Command command : registered) {
            // Removes, by identity, every key the command sits under in the known-commands map,
            // such as its prefixed label, its plain label and its aliases. Another plugin's
            // command that shares a label is left in place.
            map.getKnownCommands().values().removeIf(known -> known == command);
            command.unregister(map);
        }
        // Clearing the list makes a second call, such as the one at the start of register, do
        // nothing.
        registered.clear();
    }

    /**
     * One of a currency's own commands.
     * <p>
     * The currency is looked up by its id on every use rather than held by the command.
     */
    private static final class CurrencyCommand extends Command implements PluginIdentifiableCommand {

        private final CurrencyCommands owner;
        /**
         * Only the id is held, so a currency replaced under the same id is picked up by the next
         * use of the command.
         */
        private final String currency;

        CurrencyCommand(CurrencyCommands owner, String currency, String name, List<String> aliases) {
            // The description names the currency by its id, and the usage text is just a slash and
            // the main name.
            super(name, "Your " + currency + " and more.", "/" + name, aliases);
            this.owner = owner;
            this.currency = currency;
        }

        @Override
        public boolean execute(@NotNull CommandSender sender, @NotNull String label, @NotNull String[] args) {
            // If the currency is gone since registration, the command quietly does nothing.
            // Returning true in every case keeps Bukkit from printing the usage string.
            Currency found = owner.currencies.get(currency);
            if (found != null) {
                owner.handle(sender, label, found, args);
            }
            return true;
        }

        @Override
        public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias,
                                                @NotNull String[] args) {
            return owner.complete(sender, args);
        }

        @Override
        public @NotNull Plugin getPlugin() {
            return owner.plugin;
        }
    }

    /** Dispatches one of a currency's own commands by its first argument. */
    private void handle(CommandSender sender, String label, Currency currency, String[] args) {
        // No argument means the sender's own balance. The subcommand is lower-cased so PAY and pay
        // match, while args[0] keeps its case when it falls through to a player name.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "" -> balance(sender, currency, null);
            case "help" -> usage(sender, label, currency);
            case "pay" -> {
                // pay needs both a target and an amount, so /gems pay Steve with no amount gets
                // the pay usage line.
                if (args.length < 3) {
                    messages.send(sender, "currency.pay-usage", "command", label);
                    return;
                }
                pay(sender, currency, args[1], args[2]);
            }
            // The page defaults to 1 when none is given; top parses it and clamps it.
            case "top" -> top(sender, currency, args.length > 1 ? args[1] : "1", label);
            case "give", "take", "set" -> {
                // The permission is checked before the argument count, so a sender without it
                // never sees the admin usage.
                if (!sender.hasPermission("jpeconomy.admin")) {
                    messages.send(sender, "error.no-permission");
                    return;
                }
                if (args.length < 3) {
                    usage(sender, label, currency);
                    return;
                }
                adjust(sender, currency, sub, args[1], args[2]);
            }
            // Any other first word is taken as a player name, so /gems Steve shows Steve's
            // balance, given the permission to see others.
            default -> balance(sender, currency, args[0]);
        }
    }

    private void usage(CommandSender sender, String label, Currency currency) {
        messages.sendList(sender, "currency.usage", "command", label, "name", name(currency));
        // The admin lines are added only for senders who may run give, take and set.
        if (sender.hasPermission("jpeconomy.admin")) {
            messages.sendList(sender, "currency.usage-admin", "command", label, "name", name(currency));
        }
    }

    // ---- tab completion ----

    /**
     * Suggests subcommands, online player names and sample amounts, filtered by what was typed.
     */
    private List<String> complete(CommandSender sender, String[] args) {
        List<String> options = new ArrayList<>();
        // At the first word the options are the subcommands, the admin verbs for admins, and
        // online names for senders who may see others' balances, since a bare name shows that
        // player's balance.
        if (args.length == 1) {
            options.addAll(List.of("pay", "top", "help"));
            if (sender.hasPermission("jpeconomy.admin")) {
                options.addAll(List.of("give", "take", "set"));
            }
            if (sender.hasPermission("jpeconomy.balance.others")) {
                Bukkit.getOnlinePlayers().forEach(player -> options.add(player.getName()));
            }
        } else if (args.length == 2 && List.of("pay", "give", "take", "set")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            // Only online players are offered; others are looked up when typed.
            Bukkit.getOnlinePlayers().forEach(player -> options.add(player.getName()));
            // The * target, meaning everyone online, is offered only for the admin verbs that
            // adjust handles; pay has no such target.
            if (!args[0].equalsIgnoreCase("pay")) {
                options.add("*");
            }
        } else if (args.length == 3) {
            // Fixed sample amounts for the third word, whatever the subcommand.
            options.addAll(List.of("10", "100", "1k"));
        }

        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        // Options that do not start with the last typed word are dropped, ignoring case, so typing
        // P at the first word leaves pay and any online names starting with p.
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }

    // ---- subcommands ----

    /** Own balance by default, another's with a permission. */
    public void balance(CommandSender sender, Currency currency, String target) {
        if (target == null) {
            if (sender instanceof Player player) {
                // Called so the player has an account before the balance is read; its return value
                // is not used.
                accounts.getOrCreate(player.getUniqueId(), player.getName());
                messages.send(sender, "currency.self",
                        "name", name(currency),
                        "balance", currencies.format(currency, currencies.balance(player.getUniqueId(), currency)));
            } else {
                messages.send(sender, "error.player-only");
            }
            return;
        }

        if (!sender.hasPermission("jpeconomy.balance.others")) {
            messages.send(sender, "error.no-permission");
            return;
        }

        // The lookup completes later and the reply is sent from its callback; a null account means
        // no player by that name is known.
        accounts.lookup(target).thenAccept(account -> {
            if (account == null) {
                messages.send(sender, "error.unknown-player", "player", target);
                return;
            }
            messages.send(sender, "currency.other", "player", account.name(),
                    "name", name(currency), "balance", currencies.format(currency, currencies.balance(account.uuid(), currency)));
        });
    }

    /**
     * Sends one balance line for every currency that is shown in balances.
     */
    public void balanceLines(CommandSender sender, UUID uuid) {
        for (Currency currency : currencies.all()) {
            // Currencies hidden from balances are skipped, so a sender can get no lines at all;
            // the order is that of currencies.all().
            if (currency.showInBalance()) {
                sender.sendMessage(messages.plain("currency.balance-line",
                        "name", name(currency), "balance", currencies.format(currency, currencies.balance(uuid, currency))));
            }
        }
    }

    public void pay(CommandSender sender, Currency currency, String targetName, String amountText) {
        // Checks run in order: the sender must be a player, have the pay permission, and the
        // currency must be payable.
        if (!(sender instanceof Player player)) {
            messages.send(sender, "error.player-only");
            return;
        }
        if (!player.hasPermission("jpeconomy.pay")) {
            messages.send(sender, "error.no-permission");
            return;
        }
        if (!currency.payable()) {
            messages.send(sender, "currency.not-payable", "name", name(currency));
            return;
        }

        BigDecimal amount = Money.parse(amountText);
        // Input that does not parse, is zero or negative, or rounds to zero or below for this
        // currency is refused with the same message.
        if (amount == null || amount.signum() <= 0 || currencies.round(currency, amount).signum() <= 0) {
            messages.send(sender, "error.invalid-amount", "input", amountText);
            return;
        }
        BigDecimal rounded = currencies.round(currency, amount);
        // The minimum is compared against the rounded amount, which is also the amount
        // transferred.
        if (rounded.compareTo(currency.payMinimum()) < 0) {
            messages.send(sender, "error.pay-minimum",
                    "amount", currencies.format(currency, currency.payMinimum()));
            return;
        }

        // Every remaining check needs the target account, so they all run in the lookup's callback
        // and reply to the player directly.
        accounts.lookup(targetName).thenAccept(target -> {
            if (target == null) {
                messages.send(player, "error.unknown-player", "player", targetName);
                return;
            }
            if (target.uuid().equals(player.getUniqueId())) {
                messages.send(player, "error.pay-self");
                return;
            }
            // A target who is not here needs offline payments allowed or a known server in the network.
            Player onlineTarget = Bukkit.getPlayer(target.uuid());
            // An offline target passes only if offline payments are allowed or the network knows a
            // server for that name.
            if (onlineTarget == null && !settings.isPayOfflineAllowed()
                    && plugin.network().serverOf(target.name()) == null) {
                messages.send(player, "error.pay-offline", "player", target.name());
                return;
            }
            // Targets who refuse payments can still be paid by senders holding the bypass
            // permission.
            if (!target.acceptPayments() && !player.hasPermission("jpeconomy.bypass.paytoggle")) {
                messages.send(player, "error.pay-refused", "player", target.name());
                return;
            }

            // The payer's account is fetched or created just before the transfer.
            Account payer = accounts.getOrCreate(player.getUniqueId(), player.getName());
            AccountService.Result result = currencies.transfer(payer, target, currency, rounded);
            // On failure the result carries a message key and a balance, which are shown to the
            // payer along with a failure sound.
            if (!result.success()) {
                messages.send(player, result.errorKey(), "name", name(currency),
                        "balance", currencies.format(currency, result.balance()), "player", target.name());
                Sounds.play(player, settings.getSound("failure", "ENTITY_VILLAGER_NO"));
                return;
            }

            String formatted = currencies.format(currency, rounded);
            // Read after the transfer, so the receiver's notice shows the new total.
            String targetBalance = currencies.format(currency, currencies.balance(target.uuid(), currency));
            messages.send(player, "currency.sent", "amount", formatted, "player", target.name(),
                    "balance", currencies.format(currency, result.balance()));
            Sounds.play(player, settings.getSound("pay-sent", "ENTITY_EXPERIENCE_ORB_PICKUP"));
            // An online receiver on this server is told directly; otherwise, with the network on,
            // a paid event carries the uuid, amount, payer and balance so another server can tell
            // them. With the network off, an offline receiver gets no notice.
            if (onlineTarget != null) {
                messages.send(onlineTarget, "currency.received", "amount", formatted, "player", player.getName(),
                        "balance", targetBalance);
                Sounds.play(onlineTarget, settings.getSound("pay-received", "BLOCK_NOTE_BLOCK_PLING:1:1.6"));
            } else if (plugin.network().enabled()) {
                // The receiver may be on another server, so the payment is announced over the network.
                JsonObject data = new JsonObject();
                data.addProperty("uuid", target.uuid().toString());
                data.addProperty("amount", formatted);
                data.addProperty("player", player.getName());
                data.addProperty("balance", targetBalance);
                plugin.network().publish("paid", data);
            }
        });
    }

    public void top(CommandSender sender, Currency currency, String pageText, String label) {
        // Top lists need both the currency's own flag and the global baltop setting.
        if (!currency.baltop() || !settings.isBaltopEnabled()) {
            messages.send(sender, "currency.top-disabled", "name", name(currency));
            return;
        }
        List<TopEntry> top = currencies.top(currency);
        if (top.isEmpty()) {
            messages.send(sender, "baltop.empty");
            return;
        }
        int perPage = settings.getBaltopPerPage();
        // Ceiling division: 23 entries at 10 per page give (23 + 9) / 10 = 3 pages. The outer max
        // keeps at least one page.
        int pages = Math.max(1, (top.size() + perPage - 1) / perPage);
        int page;
        try {
            page = Integer.parseInt(pageText);
        } catch (NumberFormatException exception) {
            page = 1;
        }
        // Unparseable text has already become page 1, and here 7 of 3 pages becomes 3 while 0 or
        // less becomes 1.
        page = Math.max(1, Math.min(pages, page));

        messages.sendList(sender, "currency.top-header", "name", name(currency), "page", Integer.toString(page), "pages", Integer.toString(pages));
        // On page 3 of 23 entries at 10 per page, i runs from 20 up to min(23, 30), so the last
        // page shows three entries.
        for (int i = (page - 1) * perPage; i < Math.min(top.size(), page * perPage); i++) {
            TopEntry entry = top.get(i);
            // Ranks 1 to 3 get their own message keys; every other rank uses the plain entry key.
            String key = switch (entry.rank()) {
                case 1 -> "baltop.entry-first";
                case 2 -> "baltop.entry-second";
                case 3 -> "baltop.entry-third";
                default -> "baltop.entry";
            };
            sender.sendMessage(messages.plain(key,
                    "rank", Integer.toString(entry.rank()), "player", entry.name(),
                    "balance", currencies.formatUnits(currency, entry.balance())));
        }
        if (sender instanceof Player player) {
            // A rank of zero or below selects the unranked line, so the player's balance is still
            // shown.
            int rank = currencies.rank(currency, player.getUniqueId());
            String balance = currencies.format(currency, currencies.balance(player.getUniqueId(), currency));
            sender.sendMessage(messages.plain(rank > 0 ? "baltop.self" : "baltop.self-unranked",
                    "rank", Integer.toString(rank), "balance", balance));
        }
        // A null label gives a footer pointing at baltop with the currency id; otherwise it points
        // at this command's top subcommand.
        String command = label == null ? "baltop " + currency.id() : label + " top";
        // Next and previous are clamped to the page range, so on the last page next repeats the
        // current page.
        messages.sendList(sender, "currency.top-footer", "command", command,
                "next", Integer.toString(Math.min(pages, page + 1)),
                "previous", Integer.toString(Math.max(1, page - 1)));
    }

    /** Gives, takes or sets an amount for one player or, with {@code *}, for everyone online. */
    public void adjust(CommandSender sender, Currency currency, String action, String targetName, String amountText) {
        BigDecimal amount = Money.parse(amountText);
        // Only input that does not parse is refused here.
        if (amount == null) {
            messages.send(sender, "error.invalid-amount", "input", amountText);
            return;
        }
        // The * target covers every player online now, with no reply per player; count tallies
        // only the successes, and the summary shows the amount as parsed.
        if (targetName.equals("*")) {
            int count = 0;
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (apply(sender, currency, action, accounts.getOrCreate(online.getUniqueId(), online.getName()), amount, false)) {
                    count++;
                }
            }
            messages.send(sender, "eco.everyone", "action", action, "amount", currencies.format(currency, amount), "count", Integer.toString(count));
            return;
        }
        // A single target is looked up by name, and the callback reports each result in full.
        accounts.lookup(targetName).thenAccept(account -> {
            if (account == null) {
                messages.send(sender, "error.unknown-player", "player", targetName);
                return;
            }
            apply(sender, currency, action, account, amount, true);
        });
    }

    public void reset(CommandSender sender, Currency currency, Account account) {
        // Sets the balance back to the currency's starting balance, then reports the balance read
        // afterwards.
        currencies.set(account, currency, currency.startingBalance(), sender.getName());
        messages.send(sender, "eco.reset", "player", account.name(),
                "balance", currencies.format(currency, currencies.balance(account.uuid(), currency)));
    }

    private boolean apply(CommandSender sender, Currency currency, String action, Account account, BigDecimal amount, boolean report) {
        // Any action other than give or take falls to set; handle only passes these three words.
        AccountService.Result result = switch (action) {
            case "give" -> currencies.deposit(account, currency, amount, TransactionType.ADMIN_GIVE, sender.getName());
            case "take" -> currencies.withdraw(account, currency, amount, TransactionType.ADMIN_TAKE, sender.getName());
            default -> currencies.set(account, currency, amount, sender.getName());
        };
        // The amount is formatted after rounding, so messages show what the currency holds rather
        // than the raw input.
        String formatted = currencies.format(currency, currencies.round(currency, amount));
        String balance = currencies.format(currency, result.balance());
        if (!result.success()) {
            // With report off, as in the * case, a failure only returns false so it is left out of
            // the count.
            if (report) {
                messages.send(sender, result.errorKey(), "name", name(currency), "balance", balance, "player", account.name());
            }
            return false;
        }
        if (report) {
            // The message key is built from the action, so eco.give, eco.take and eco.set must all
            // exist.
            messages.send(sender, "eco." + action, "amount", formatted, "player", account.name(), "balance", balance);
        }
        Player online = Bukkit.getPlayer(account.uuid());
        // An online target is told too, unless they are the sender, who has already had the
        // report.
        if (online != null && !online.equals(sender)) {
            messages.send(online, "currency.notify-" + action, "amount", formatted, "name", name(currency), "balance", balance);
        }
        return true;
    }
}
