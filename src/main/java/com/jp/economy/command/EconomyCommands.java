/*
 * Routes the plugin's base-economy commands (balance, pay, pay requests, pay toggle, leaderboard,
 * banknote withdrawal and admin eco) from one executor to private handlers, and offers tab
 * completion for the same commands. Handlers check permissions and arguments, then call the
 * account service; name lookups complete later, so most work after a lookup runs in a callback. A
 * payment flows from /pay or an accepted request through the same checks, then is either parked in
 * the pending map until "/pay confirm" or handed to completePayment, which applies tax, starts the
 * payer's cooldown and notifies both sides. Pending payments, requests and both cooldown maps live
 * only in memory and are shared by all handlers. When an extra argument names a currency, the
 * command is forwarded to the currency command handler instead.
 */
package com.jp.economy.command;

import com.google.gson.JsonObject;
import com.jp.economy.JPEconomy;
import com.jp.economy.config.MessageService;
import com.jp.economy.config.Settings;
import com.jp.economy.model.Account;
import com.jp.economy.model.Currency;
import com.jp.economy.model.TopEntry;
import com.jp.economy.model.TransactionRecord;
import com.jp.economy.model.TransactionType;
import com.jp.economy.service.AccountService;
import com.jp.economy.service.BanknoteService;
import com.jp.economy.util.Money;
import com.jp.economy.util.Sounds;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Every base-economy command, dispatched through one executor with tab completion. */
public final class EconomyCommands implements TabExecutor {

    /** How long a pending [confirm] payment is honoured. */
    private static final long CONFIRM_WINDOW_MS = 30_000L;

    /**
     * Fixed at construction; every handler reads settings and services through these fields.
     */
    private final JPEconomy plugin;
    private final Settings settings;
    private final MessageService messages;
    private final AccountService accounts;
    private final BanknoteService banknotes;

    /** Payments over the confirmation threshold, awaiting /pay confirm. */
    private record PendingPayment(UUID target, String targetName, BigDecimal amount, long expires) {}

    /**
     * Keyed by payer UUID, so each player has at most one parked payment and a newer large payment
     * replaces an older one. A concurrent map is used because entries are written inside lookup
     * callbacks as well as in command handlers.
     */
    private final Map<UUID, PendingPayment> pending = new ConcurrentHashMap<>();
    /** Per-sender earliest-next-payment timestamps for /pay. */
    private final Map<UUID, Long> payCooldowns = new ConcurrentHashMap<>();

    /**
     * The plugin's settings, messages and services are read once here, so handlers keep using the
     * instances returned at construction.
     */
    public EconomyCommands(JPEconomy plugin) {
        this.plugin = plugin;
        this.settings = plugin.settings();
        this.messages = plugin.messages();
        this.accounts = plugin.accounts();
        this.banknotes = plugin.banknotes();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // getName is the registered command name, not the alias typed, so every alias reaches the
        // same handler; ROOT locale keeps lowercasing independent of the server locale.
        switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "balance" -> balance(sender, args);
            case "pay" -> pay(sender, args);
            case "payrequest" -> payRequest(sender, args);
            case "paytoggle" -> payToggle(sender);
            case "baltop" -> baltop(sender, args);
            case "withdraw" -> withdraw(sender, args);
            case "eco" -> eco(sender, args);
            default -> {
                // Returning false tells Bukkit the command was not handled, which makes it print
                // the command's usage.
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- commands

    private void balance(CommandSender sender, String[] args) {
        // With no arguments the sender's own balance is shown, which needs a player; the console
        // gets the player-only error.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                Account account = accounts.getOrCreate(player.getUniqueId(), player.getName());
                messages.send(sender, "balance.self", "balance", accounts.formatUnits(account.balance()));
                // After the base balance line, the currency handler adds the player's other
                // currency balances.
                plugin.currencyCommands().balanceLines(sender, player.getUniqueId());
            } else {
                messages.send(sender, "error.player-only");
            }
            return;
        }
        // Checked before the lookup, so a sender without permission triggers no lookup at all.
        if (!sender.hasPermission("jpeconomy.balance.others")) {
            messages.send(sender, "error.no-permission");
            return;
        }
        // The lookup resolves later; a null account means no stored account matches the name. The
        // messages are sent from the callback.
        accounts.lookup(args[0]).thenAccept(account -> {
            if (account == null) {
                messages.send(sender, "error.unknown-player", "player", args[0]);
                return;
            }
            messages.send(sender, "balance.other",
                    "player", account.name(), "balance", accounts.formatUnits(account.balance()));
            plugin.currencyCommands().balanceLines(sender, account.uuid());
        });
    }

    private void pay(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "error.player-only");
            return;
        }
        if (!settings.isPayEnabled()) {
            messages.send(sender, "error.feature-disabled");
            return;
        }
        // Confirmation of a previously parked large payment.
        if (args.length == 1 && args[0].equalsIgnoreCase("confirm")) {
            confirmPayment(player);
            return;
        }
        if (args.length < 2) {
            messages.send(sender, "pay.usage");
            return;
        }
        // A currency-id third argument forwards the payment to CurrencyCommands.
        if (args.length > 2) {
            // A null result ends the command with no further message from this method; a found
            // currency sends the whole payment through the currency handler, skipping all base
            // checks below.
            Currency currency = plugin.currencyCommands().find(sender, args[2]);
            if (currency != null) {
                plugin.currencyCommands().pay(sender, currency, args[0], args[1]);
            }
            return;
        }
        BigDecimal amount = Money.parse(args[1]);
        // Money.parse yields null for unparseable text; zero and negative amounts are rejected
        // too.
        if (amount == null || amount.signum() <= 0) {
            messages.send(sender, "error.invalid-amount", "input", args[1]);
            return;
        }
        // Rounding comes before the minimum check, so the minimum is compared with the amount that
        // would actually be paid.
        amount = accounts.round(amount);
        if (amount.compareTo(settings.getPayMinimum()) < 0) {
            messages.send(sender, "error.pay-minimum", "amount", accounts.format(settings.getPayMinimum()));
            return;
        }
        // Pay cooldown — bypassed by jpeconomy.bypass.cooldown.
        long now = System.currentTimeMillis();
        Long readyAt = payCooldowns.get(player.getUniqueId());
        if (readyAt != null && readyAt > now && !player.hasPermission("jpeconomy.bypass.cooldown")) {
            // Ceiling division to whole seconds: with 1500 ms left, (1500 + 999) / 1000 = 2, so
            // the message never says 0 while the sender is still blocked.
            long left = (readyAt - now + 999) / 1000;
            messages.send(sender, "error.pay-cooldown", "seconds", Long.toString(left));
            return;
        }

        // An effectively final copy, needed because amount was reassigned and the lambda below
        // must capture it.
        BigDecimal finalAmount = amount;
        accounts.lookup(args[0]).thenAccept(target -> {
            if (target == null) {
                messages.send(sender, "error.unknown-player", "player", args[0]);
                return;
            }
            if (target.uuid().equals(player.getUniqueId())) {
                messages.send(sender, "error.pay-self");
                return;
            }
            Player onlineTarget = Bukkit.getPlayer(target.uuid());
            // A recipient not online here is still payable when offline payments are allowed or
            // the network reports a server for that name.
            if (onlineTarget == null && !settings.isPayOfflineAllowed()
                    && plugin.network().serverOf(target.name()) == null) {
                messages.send(sender, "error.pay-offline", "player", target.name());
                return;
            }
            if (!target.acceptPayments() && !player.hasPermission("jpeconomy.bypass.paytoggle")) {
                messages.send(sender, "error.pay-refused", "player", target.name());
                return;
            }
            Account source = accounts.getOrCreate(player.getUniqueId(), player.getName());
            // Balance is compared in units before any money moves, to give early feedback; the
            // transfer result is still checked in completePayment.
            if (source.balance() < Money.toUnits(finalAmount)) {
                messages.send(sender, "error.not-enough-money", "balance", accounts.formatUnits(source.balance()));
                return;
            }
            // Large payments wait for /pay confirm.
            BigDecimal confirmAt = settings.getPayConfirmAbove();
            // A threshold of zero or less turns confirmation off. The comparison is inclusive:
            // with a threshold of 1000, exactly 1000 is parked while 999.99 is paid at once.
            if (confirmAt.signum() > 0 && finalAmount.compareTo(confirmAt) >= 0) {
                pending.put(player.getUniqueId(), new PendingPayment(
                        target.uuid(), target.name(), finalAmount, System.currentTimeMillis() + CONFIRM_WINDOW_MS));
                messages.send(sender, "pay.confirm", "amount", accounts.format(finalAmount), "player", target.name());
                return;
            }
            completePayment(player, source, target, finalAmount);
        });
    }

    private void confirmPayment(Player player) {
        // Removing first means a parked payment can be confirmed only once; an expired entry is
        // also consumed and yields the same no-pending message.
        PendingPayment payment = pending.remove(player.getUniqueId());
        if (payment == null || payment.expires() < System.currentTimeMillis()) {
            messages.send(player, "error.no-pending-payment");
            return;
        }
        // The target is fetched again by UUID at confirm time; the payment then goes straight to
        // completePayment, whose transfer result reports any failure.
        Account target = accounts.account(payment.target());
        if (target == null) {
            messages.send(player, "error.unknown-player", "player", payment.targetName());
            return;
        }
        completePayment(player, accounts.getOrCreate(player.getUniqueId(), player.getName()), target, payment.amount());
    }

    /** Applies a payment and notifies both parties — the shared tail of /pay, accepted requests and /pay confirm. */
    private void completePayment(Player player, Account source, Account target, BigDecimal amount) {
        // Tax is amount times percent over 100, rounded HALF_UP to the configured decimals. With
        // 250 at 5% and 2 places: 250 × 0.05 = 12.50; at 2.5% on 0.10 the raw 0.0025 rounds to
        // 0.00, so no tax line appears.
        BigDecimal tax = amount
                .multiply(BigDecimal.valueOf(settings.getPayTaxPercent() / 100.0))
                .setScale(settings.getDecimalPlaces(), RoundingMode.HALF_UP);
        AccountService.Result result = accounts.transfer(source, target, amount, tax);
        // On failure the service supplies the message key and a balance to show; no cooldown is
        // started and nothing goes to the recipient.
        if (!result.success()) {
            messages.send(player, result.errorKey(),
                    "balance", accounts.format(result.balance()), "player", target.name());
            Sounds.play(player, settings.getSound("failure", "ENTITY_VILLAGER_NO"));
            return;
        }
        // The cooldown only starts once a payment actually leaves.
        if (settings.getPayCooldownSeconds() > 0) {
            payCooldowns.put(player.getUniqueId(),
                    System.currentTimeMillis() + settings.getPayCooldownSeconds() * 1000L);
        }
        // What the recipient is told they got: from the example above, 250 − 12.50 = 237.50.
        BigDecimal received = amount.subtract(tax);
        messages.send(player, "pay.sent",
                "amount", accounts.format(amount), "player", target.name(),
                "balance", accounts.format(result.balance()));
        if (tax.signum() > 0) {
            messages.send(player, "pay.tax",
                    "tax", accounts.format(tax), "received", accounts.format(received));
        }
        Sounds.play(player, settings.getSound("pay-sent", "ENTITY_EXPERIENCE_ORB_PICKUP"));

        // A recipient online on this server is messaged directly; otherwise, when the network is
        // enabled, a "paid" event carrying their UUID, the received amount, payer name and balance
        // is published for another server to deliver. With neither, the recipient gets no message.
        Player onlineTarget = Bukkit.getPlayer(target.uuid());
        if (onlineTarget != null) {
            messages.send(onlineTarget, "pay.received",
                    "amount", accounts.format(received), "player", player.getName(),
                    "balance", accounts.formatUnits(target.balance()));
            Sounds.play(onlineTarget, settings.getSound("pay-received", "BLOCK_NOTE_BLOCK_PLING:1:1.6"));
        } else if (plugin.network().enabled()) {
            // Recipient is on another server in the network — have that server notify them.
            JsonObject data = new JsonObject();
            data.addProperty("uuid", target.uuid().toString());
            data.addProperty("amount", accounts.format(received));
            data.addProperty("player", player.getName());
            data.addProperty("balance", accounts.formatUnits(target.balance()));
            plugin.network().publish("paid", data);
        }
    }

    /** An unanswered request to pay; requests are in-memory and short-lived. */
    private record PayRequest(String id, UUID from, String fromName, UUID to, BigDecimal amount, long expires) {}

    /** Key: the short request id. */
    private final Map<String, PayRequest> requests = new ConcurrentHashMap<>();
    /**
     * Per-requester earliest time, in epoch milliseconds, at which another request may be sent.
     */
    private final Map<UUID, Long> requestCooldowns = new ConcurrentHashMap<>();

    /** /payrequest <player> <amount> — asks a player to pay you; /payrequest accept|deny <id> answers one. */
    private void payRequest(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "error.player-only");
            return;
        }
        // Requests need both payments and the request feature switched on.
        if (!settings.isPayEnabled() || !settings.isPayRequestsEnabled()) {
            messages.send(sender, "error.feature-disabled");
            return;
        }
        // Exactly two arguments starting with accept or deny answer an existing request instead of
        // creating one.
        if (args.length == 2 && (args[0].equalsIgnoreCase("accept") || args[0].equalsIgnoreCase("deny"))) {
            answerRequest(player, args[1], args[0].equalsIgnoreCase("accept"));
            return;
        }
        if (args.length < 2) {
            messages.send(sender, "payrequest.usage");
            return;
        }
        BigDecimal amount = Money.parse(args[1]);
        if (amount == null || amount.signum() <= 0) {
            messages.send(sender, "error.invalid-amount", "input", args[1]);
            return;
        }
        amount = accounts.round(amount);
        if (amount.compareTo(settings.getPayMinimum()) < 0) {
            messages.send(sender, "error.pay-minimum", "amount", accounts.format(settings.getPayMinimum()));
            return;
        }
        long now = System.currentTimeMillis();
        Long cooldown = requestCooldowns.get(player.getUniqueId());
        if (cooldown != null && cooldown > now && !player.hasPermission("jpeconomy.bypass.cooldown")) {
            // Same rounding-up as the pay cooldown: 1500 ms left shows as 2 seconds.
            messages.send(sender, "payrequest.cooldown", "seconds", Long.toString((cooldown - now + 999) / 1000));
            return;
        }
        // Only players the requester can see.
        Player recipient = Bukkit.getPlayerExact(args[0]);
        if (recipient == null || !player.canSee(recipient)) {
            messages.send(sender, "payrequest.offline", "player", args[0]);
            return;
        }
        if (recipient.equals(player)) {
            messages.send(sender, "error.pay-self");
            return;
        }
        // Respect /paytoggle.
        if (!accounts.getOrCreate(recipient.getUniqueId(), recipient.getName()).acceptPayments()
                && !player.hasPermission("jpeconomy.bypass.paytoggle")) {
            messages.send(sender, "error.pay-refused", "player", recipient.getName());
            return;
        }
        // Drop expired requests and any earlier request from this sender to the same recipient.
        requests.values().removeIf(r -> r.expires() < now || r.from().equals(player.getUniqueId()) && r.to().equals(recipient.getUniqueId()));

        long expireSeconds = settings.getPayRequestExpireSeconds();
        // The first eight characters of a random UUID form the short id that the recipient types
        // after accept or deny.
        String rqId = UUID.randomUUID().toString().substring(0, 8);
        requests.put(rqId, new PayRequest(rqId, player.getUniqueId(), player.getName(),
                recipient.getUniqueId(), amount, now + expireSeconds * 1000L));
        // The request cooldown is recorded only when configured above zero.
        if (settings.getPayRequestCooldownSeconds() > 0) {
            requestCooldowns.put(player.getUniqueId(), now + settings.getPayRequestCooldownSeconds() * 1000L);
        }
        String formatted = accounts.format(amount);
        messages.send(player, "payrequest.sent",
                "player", recipient.getName(), "amount", formatted, "seconds", Long.toString(expireSeconds));
        messages.send(recipient, "payrequest.received",
                "player", player.getName(), "amount", formatted, "id", rqId, "seconds", Long.toString(expireSeconds));
        Sounds.play(recipient, settings.getSound("pay-received", "BLOCK_NOTE_BLOCK_PLING:1:1.6"));
    }

    /** Answers one pending request, accepting or declining. */
    private void answerRequest(Player player, String id, boolean accept) {
        long now = System.currentTimeMillis();
        PayRequest request = requests.get(id);
        // A missing id, a request meant for someone else, and an expired request all get the same
        // expired message. Expired entries stay in the map until the next purge in payRequest.
        if (request == null || !request.to().equals(player.getUniqueId()) || request.expires() < now) {
            messages.send(player, "payrequest.expired");
            return;
        }
        if (!accept) {
            // Declining removes the request and tells the requester only when they are online on
            // this server.
            requests.remove(id);
            messages.send(player, "payrequest.declined", "player", request.fromName());
            Player asker = Bukkit.getPlayer(request.from());
            if (asker != null) {
                messages.send(asker, "payrequest.declined-sender",
                        "player", player.getName(), "amount", accounts.format(request.amount()));
            }
            return;
        }
        // Accepting spends the acceptor's money, so it needs the same permission as /pay.
        if (!player.hasPermission("jpeconomy.pay")) {
            messages.send(player, "error.no-permission");
            return;
        }
        // Accepting spends money, so it runs straight through the normal pay path (cooldown, confirm-above, balance check).
        Long cooldown = payCooldowns.get(player.getUniqueId());
        if (cooldown != null && cooldown > now && !player.hasPermission("jpeconomy.bypass.cooldown")) {
            messages.send(player, "error.pay-cooldown", "seconds", Long.toString((cooldown - now + 999) / 1000));
            return;
        }
        // The request is removed before the payment checks run, so a later refusal such as too
        // little money still uses it up.
        requests.remove(id);
        // Going through preparePayment means an accepted request can still hit /pay confirm if it's large.
        preparePayment(player, request.fromName(), accounts.account(request.from()), request.amount());
    }

    /** Runs the common /pay checks and either completes the payment or parks it for confirmation. */
    private void preparePayment(Player player, String targetName, Account target, BigDecimal amount) {
        // Repeats /pay's post-lookup checks in the same order, using an already resolved account
        // instead of a name lookup.
        if (target == null) {
            messages.send(player, "error.unknown-player", "player", targetName);
            return;
        }
        if (target.uuid().equals(player.getUniqueId())) {
            messages.send(player, "error.pay-self");
            return;
        }
        Player online = Bukkit.getPlayer(target.uuid());
        // Same offline rule as /pay: local presence, offline payments allowed, or a known network
        // server.
        if (online == null && !settings.isPayOfflineAllowed() && plugin.network().serverOf(target.name()) == null) {
            messages.send(player, "error.pay-offline", "player", target.name());
            return;
        }
        if (!target.acceptPayments() && !player.hasPermission("jpeconomy.bypass.paytoggle")) {
            messages.send(player, "error.pay-refused", "player", target.name());
            return;
        }
        Account source = accounts.getOrCreate(player.getUniqueId(), player.getName());
        // Compared in units, as in /pay; the transfer result remains authoritative.
        if (source.balance() < Money.toUnits(amount)) {
            messages.send(player, "error.not-enough-money", "balance", accounts.formatUnits(source.balance()));
            return;
        }
        BigDecimal confirmAt = settings.getPayConfirmAbove();
        // Inclusive threshold as in /pay; parking replaces any payment this player already had
        // pending.
        if (confirmAt.signum() > 0 && amount.compareTo(confirmAt) >= 0) {
            pending.put(player.getUniqueId(), new PendingPayment(
                    target.uuid(), target.name(), amount, System.currentTimeMillis() + CONFIRM_WINDOW_MS));
            messages.send(player, "pay.confirm", "amount", accounts.format(amount), "player", target.name());
            return;
        }
        completePayment(player, source, target, amount);
    }

    private void payToggle(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "error.player-only");
            return;
        }
        Account account = accounts.getOrCreate(player.getUniqueId(), player.getName());
        // Flips the current flag; the new value is both stored through the service and used to
        // pick the reply.
        boolean accepting = !account.acceptPayments();
        accounts.setAcceptPayments(account, accepting);
        messages.send(sender, accepting ? "paytoggle.on" : "paytoggle.off");
    }

    private void baltop(CommandSender sender, String[] args) {
        if (!settings.isBaltopEnabled()) {
            messages.send(sender, "error.feature-disabled");
            return;
        }
        // "refresh" acts only for admins; anyone else falls through, and since parsePage turns
        // "refresh" into 1 they see page one unless a currency has that id.
        if (args.length > 0 && args[0].equalsIgnoreCase("refresh") && sender.hasPermission("jpeconomy.admin")) {
            // Both the base and the currency leaderboards are asked to refresh.
            accounts.refreshTopNow();
            plugin.currencies().refreshTopNow();
            messages.send(sender, "baltop.refreshing");
            return;
        }
        // A currency id first argument shows that currency's own leaderboard.
        if (args.length > 0 && plugin.currencies().get(args[0]) != null) {
            plugin.currencyCommands().top(sender, plugin.currencies().get(args[0]),
                    args.length > 1 ? args[1] : "1", null);
            return;
        }
        List<TopEntry> top = accounts.top();
        if (top.isEmpty()) {
            messages.send(sender, "baltop.empty");
            return;
        }
        int perPage = settings.getBaltopPerPage();
        // Ceiling division: 23 entries at 10 per page give (23 + 9) / 10 = 3 pages; the empty list
        // was handled above.
        int pages = Math.max(1, (top.size() + perPage - 1) / perPage);
        int page = args.length > 0 ? parsePage(args[0]) : 1;
        // Clamps the requested page to 1..pages: page 7 of 3 becomes 3 and page −2 becomes 1.
        page = Math.max(1, Math.min(pages, page));

        messages.sendList(sender, "baltop.header", "page", Integer.toString(page), "pages", Integer.toString(pages));
        // Page 3 at 10 per page covers indices 20 up to but not including min(23, 30), so entries
        // 20 to 22.
        for (int index = (page - 1) * perPage; index < Math.min(top.size(), page * perPage); index++) {
            TopEntry entry = top.get(index);
            // The template is picked from the entry's stored rank, not its list position, so the
            // top three get their own formats.
            String key = switch (entry.rank()) {
                case 1 -> "baltop.entry-first";
                case 2 -> "baltop.entry-second";
                case 3 -> "baltop.entry-third";
                default -> "baltop.entry";
            };
            sender.sendMessage(messages.plain(key,
                    "rank", Integer.toString(entry.rank()),
                    "player", entry.name(),
                    "balance", accounts.formatUnits(entry.balance())));
        }
        if (sender instanceof Player player) {
            // A rank above zero means the player is on the board; otherwise the unranked template
            // is used. A player without an account is shown a zero balance.
            int rank = accounts.rank(player.getUniqueId());
            Account own = accounts.account(player.getUniqueId());
            String balance = own == null ? accounts.format(BigDecimal.ZERO)
                    : accounts.formatUnits(own.balance());
            sender.sendMessage(messages.plain(rank > 0 ? "baltop.self" : "baltop.self-unranked", "rank",
                    Integer.toString(rank), "balance", balance));
        }
        // Footer navigation is clamped: on page 3 of 3, next is 3 and previous is 2.
        messages.sendList(sender, "baltop.footer",
                "page", Integer.toString(page), "pages", Integer.toString(pages),
                "next", Integer.toString(Math.min(pages, page + 1)),
                "previous", Integer.toString(Math.max(1, page - 1)));
    }

    /**
     * Non-numeric input falls back to page 1; callers clamp the result into range.
     */
    private static int parsePage(String input) {
        try {
            return Integer.parseInt(input);
        } catch (NumberFormatException ex) {
            return 1;
        }
    }

    private void withdraw(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "error.player-only");
            return;
        }
        if (!settings.isBanknotesEnabled()) {
            messages.send(sender, "error.feature-disabled");
            return;
        }
        if (args.length < 1) {
            messages.send(sender, "withdraw.usage");
            return;
        }
        BigDecimal amount = Money.parse(args[0]);
        if (amount == null || amount.signum() <= 0) {
            messages.send(sender, "error.invalid-amount", "input", args[0]);
            return;
        }
        amount = accounts.round(amount);
        if (amount.compareTo(settings.getBanknoteMinimum()) < 0) {
            messages.send(sender, "error.banknote-minimum", "amount", accounts.format(settings.getBanknoteMinimum()));
            return;
        }
        // firstEmpty returns −1 for a full inventory; checking before withdrawing means no money
        // leaves when the note has no slot.
        if (player.getInventory().firstEmpty() < 0) {
            messages.send(sender, "error.inventory-full");
            return;
        }
        Account account = accounts.getOrCreate(player.getUniqueId(), player.getName());
        // Money is withdrawn first; the banknote record is created only after that succeeds.
        AccountService.Result withdrawn = accounts.withdraw(
                account, amount, TransactionType.BANKNOTE_WITHDRAW, null, "banknote");
        if (!withdrawn.success()) {
            messages.send(sender, withdrawn.errorKey(), "balance", accounts.format(withdrawn.balance()));
            return;
        }

        // The full random UUID identifies this note; the same id goes into the stored record and
        // the item.
        String id = UUID.randomUUID().toString();
        long units = Money.toUnits(amount);
        BigDecimal finalAmount = amount;
        // The record is written asynchronously; if it reports failure the same amount is deposited
        // back with a refund note, so a failed write does not destroy the money.
        accounts.createBanknote(id, units, player.getUniqueId()).thenAccept(saved -> {
            if (!saved) {
                // Refund if the ledger write failed so money isn't destroyed.
                accounts.deposit(account, finalAmount, TransactionType.BANKNOTE_REDEEM, null, "refund");
                messages.send(player, "error.banknote-failed");
                return;
            }
            ItemStack note = banknotes.create(id, units, player.getName());
            // If the player logged off before the callback, the money is refunded and the created
            // item is not handed out.
            if (!player.isOnline()) {
                accounts.deposit(account, finalAmount, TransactionType.BANKNOTE_REDEEM, null, "refund");
                return;
            }
            // addItem returns whatever did not fit; such stacks are dropped at the player's feet,
            // because the inventory may have filled while the record was being written.
            for (ItemStack left : player.getInventory().addItem(note).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left);
            }
            // The balance shown is the one reported by the withdrawal, read before the callback
            // ran.
            messages.send(player, "withdraw.success",
                    "amount", accounts.format(finalAmount), "balance", accounts.format(withdrawn.balance()));
            Sounds.play(player, settings.getSound("withdraw", "ITEM_BOOK_PAGE_TURN"));
        });
    }

    private void eco(CommandSender sender, String[] args) {
        if (!sender.hasPermission("jpeconomy.admin")) {
            messages.send(sender, "error.no-permission");
            return;
        }
        if (args.length == 0) {
            messages.sendList(sender, "eco.usage");
            return;
        }
        String action = args[0].toLowerCase(Locale.ROOT);
        // Reload is handled before the switch and needs no other arguments.
        if (action.equals("reload")) {
            plugin.reloadEverything();
            messages.send(sender, "eco.reload");
            return;
        }
        switch (action) {
            case "give", "take", "set" -> {
                // give, take and set all need a player (or "*") and an amount.
                if (args.length < 3) {
                    messages.sendList(sender, "eco.usage");
                    return;
                }
                // A currency id in the fourth argument routes to the currency commands.
                if (args.length > 3) {
                    // With a fourth argument the whole adjustment goes to the currency handler; a
                    // null result ends the command here.
                    Currency currency = plugin.currencyCommands().find(sender, args[3]);
                    if (currency != null) {
                        plugin.currencyCommands().adjust(sender, currency, action, args[1], args[2]);
                    }
                    return;
                }
                BigDecimal amount = Money.parse(args[2]);
                // Only unparseable input is rejected here; unlike /pay, zero and negative amounts
                // are not rejected at this point.
                if (amount == null) {
                    messages.send(sender, "error.invalid-amount", "input", args[2]);
                    return;
                }
                BigDecimal value = accounts.round(amount);
                // "*" means every player online on this server. Each gets the adjustment in turn
                // with per-player reports suppressed, and count totals only the successes for the
                // summary.
                if (args[1].equals("*")) {
                    int count = 0;
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        Account account = accounts.getOrCreate(online.getUniqueId(), online.getName());
                        if (adjust(sender, action, account, value, false)) {
                            count++;
                        }
                    }
                    messages.send(sender, "eco.everyone",
                            "action", action, "amount", accounts.format(value), "count", Integer.toString(count));
                    return;
                }
                // A single named target is looked up asynchronously and reported to the sender in
                // full.
                accounts.lookup(args[1]).thenAccept(account -> {
                    if (account == null) {
                        messages.send(sender, "error.unknown-player", "player", args[1]);
                        return;
                    }
                    adjust(sender, action, account, value, true);
                });
            }
            case "reset" -> {
                if (args.length < 2) {
                    messages.sendList(sender, "eco.usage");
                    return;
                }
                Currency resetCurrency = null;
                // An optional third argument picks a currency to reset; if find returns null the
                // command ends with no further message here.
                if (args.length > 2) {
                    resetCurrency = plugin.currencyCommands().find(sender, args[2]);
                    if (resetCurrency == null) {
                        return;
                    }
                }
                Currency chosen = resetCurrency;
                accounts.lookup(args[1]).thenAccept(account -> {
                    if (account == null) {
                        messages.send(sender, "error.unknown-player", "player", args[1]);
                        return;
                    }
                    if (chosen != null) {
                        plugin.currencyCommands().reset(sender, chosen, account);
                        return;
                    }
                    // Without a currency the base balance is set back to the configured starting
                    // balance, with the sender's name recorded as the actor.
                    accounts.set(account, settings.getStartingBalance(), sender.getName());
                    messages.send(sender, "eco.reset", "player", account.name(),
                            "balance", accounts.formatUnits(account.balance()));
                });
            }
            case "history" -> {
                if (args.length < 2) {
                    messages.sendList(sender, "eco.usage");
                    return;
                }
                // The page is at least 1; history is fetched only after the lookup succeeds,
                // giving two nested asynchronous steps.
                int page = args.length > 2 ? Math.max(1, parsePage(args[2])) : 1;
                accounts.lookup(args[1]).thenAccept(account -> {
                    if (account == null) {
                        messages.send(sender, "error.unknown-player", "player", args[1]);
                        return;
                    }
                    accounts.history(account.uuid(), page).thenAccept(records ->
                            showHistory(sender, account, page, records));
                });
            }
            default -> messages.sendList(sender, "eco.usage");
        }
    }

    /** Applies one admin adjustment; returns true when it succeeded. */
    private boolean adjust(CommandSender sender, String action, Account account, BigDecimal amount, boolean report) {
        // The default branch is "set", since only give, take and set reach this method.
        AccountService.Result result = switch (action) {
            case "give" -> accounts.deposit(account, amount, TransactionType.ADMIN_GIVE, sender.getName(), null);
            case "take" -> accounts.withdraw(account, amount, TransactionType.ADMIN_TAKE, sender.getName(), null);
            default -> accounts.set(account, amount, sender.getName());
        };
        if (!result.success()) {
            // Reports are suppressed for "*" runs, where only the success count is shown.
            if (report) {
                messages.send(sender, result.errorKey(),
                        "balance", accounts.format(result.balance()), "player", account.name());
            }
            return false;
        }
        if (report) {
            // The message key is built from the action, so "give" uses "eco.give".
            messages.send(sender, "eco." + action,
                    "amount", accounts.format(amount), "player", account.name(),
                    "balance", accounts.format(result.balance()));
        }
        // The affected player is notified when online here, even during "*" runs, but not when
        // they issued the command themselves.
        Player online = Bukkit.getPlayer(account.uuid());
        if (online != null && !online.equals(sender)) {
            messages.send(online, "eco.notify-" + action,
                    "amount", accounts.format(amount), "balance", accounts.format(result.balance()));
        }
        return true;
    }

    /** Prints one page of transaction history through the formatted line templates. */
    private void showHistory(CommandSender sender, Account account, int page, List<TransactionRecord> records) {
        if (records.isEmpty()) {
            messages.send(sender, "eco.history-empty", "player", account.name());
            return;
        }
        messages.sendList(sender, "eco.history-header", "player", account.name(), "page", Integer.toString(page));
        // A new formatter per call, because SimpleDateFormat is not thread-safe and this may run
        // in a callback. The pattern shows month, day and time with no year, in the JVM's default
        // time zone.
        SimpleDateFormat stamp = new SimpleDateFormat("MM-dd HH:mm");
        for (TransactionRecord record : records) {
            // A record counts as incoming only when this account is its target; any other record
            // is shown as outgoing.
            boolean incoming = account.uuid().equals(record.target());
            String template = incoming ? "eco.history-in" : "eco.history-out";
            String other = incoming ? record.sourceName() : record.targetName();
            sender.sendMessage(messages.plain(template,
                    "date", stamp.format(new Date(record.time())),
                    "type", messages.raw("eco.types." + record.type().name().toLowerCase(Locale.ROOT)),
                    "amount", amountOf(record),
                    "other", other == null ? "-" : other,
                    "note", record.note() == null ? "" : record.note()));
        }
        // The footer always offers page + 1 as the next page.
        messages.sendList(sender, "eco.history-footer", "player", account.name(), "next", Integer.toString(page + 1));
    }

    /** Renders a ledger amount with the right currency label. */
    private String amountOf(TransactionRecord record) {
        // A null currency means the record is in the base currency.
        if (record.currency() == null) {
            return accounts.formatUnits(record.amount());
        }
        Currency currency = plugin.currencies().get(record.currency());
        // A currency id with no matching currency is shown as a plain number plus the raw id:
        // stripTrailingZeros turns 12.50 into 12.5, and toPlainString keeps 1E+3 as 1000.
        return currency == null ? Money.fromUnits(record.amount()).stripTrailingZeros().toPlainString()
                + " " + record.currency() : plugin.currencies().formatUnits(currency, record.amount());
    }

    // ---------------------------------------------------------------- tab completion

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Keyed by the registered command name, matching onCommand's dispatch.
        String root = command.getName().toLowerCase(Locale.ROOT);
        List<String> options = new ArrayList<>();
        switch (root) {
            case "balance" -> {
                if (args.length == 1 && sender.hasPermission("jpeconomy.balance.others")) {
                    options.addAll(onlineNames());
                }
            }
            case "pay" -> {
                if (args.length == 1) {
                    options.addAll(onlineNames());
                    // "confirm" is offered next to player names because "/pay confirm" uses the
                    // first argument.
                    options.add("confirm");
                } else if (args.length == 2) {
                    // Sample amounts in the shorthand forms the suggestions offer.
                    options.addAll(List.of("100", "1k", "10k"));
                } else if (args.length == 3) {
                    // Only payable currencies are offered for /pay, where the third argument
                    // forwards to the currency handler.
                    options.addAll(currencyIds(true));
                }
            }
            case "payrequest" -> {
                if (args.length == 1) {
                    options.addAll(onlineNames());
                } else if (args.length == 2 && !args[0].equalsIgnoreCase("accept") && !args[0].equalsIgnoreCase("deny")) {
                    options.addAll(List.of("100", "1k", "10k"));
                }
            }
            case "withdraw" -> {
                if (args.length == 1) {
                    options.addAll(List.of("100", "1k", "10k"));
                }
            }
            case "baltop" -> {
                if (args.length == 1) {
                    options.addAll(List.of("1", "2", "3"));
                    options.addAll(currencyIds(false));
                }
            }
            case "eco" -> {
                if (args.length == 1) {
                    options.addAll(List.of("give", "take", "set", "reset", "history", "reload"));
                } else if (args.length == 2 && !args[0].equalsIgnoreCase("reload")) {
                    options.addAll(onlineNames());
                    if (List.of("give", "take", "set").contains(args[0].toLowerCase(Locale.ROOT))) {
                        options.add("*");
                    }
                } else if (args.length == 3 && List.of("give", "take", "set").contains(args[0].toLowerCase(Locale.ROOT))) {
                    options.addAll(List.of("100", "1k", "10k"));
                } else if ((args.length == 4 && List.of("give", "take", "set").contains(args[0].toLowerCase(Locale.ROOT)))
                        || (args.length == 3 && args[0].equalsIgnoreCase("reset"))) {
                    options.addAll(currencyIds(false));
                }
            }
            default -> {
            }
        }
        // Suggestions are filtered by a case-insensitive prefix match on the last argument; an
        // empty argument keeps them all.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }

    /** Currency ids, optionally limited to payable ones. */
    private List<String> currencyIds(boolean payableOnly) {
        List<String> ids = new ArrayList<>();
        // With payableOnly false every currency id is returned; otherwise only currencies marked
        // payable.
        for (Currency currency : plugin.currencies().all()) {
            if (!payableOnly || currency.payable()) {
                ids.add(currency.id());
            }
        }
        return ids;
    }

    private static List<String> onlineNames() {
        List<String> names = new ArrayList<>();
        // Lists every player online on this server, without regard to whether the sender can see
        // them.
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }
}
