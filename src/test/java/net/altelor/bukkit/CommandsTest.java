package net.altelor.bukkit;

import static net.altelor.TestServer.has;
import static net.altelor.TestServer.hasNot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Function;

import net.altelor.TestServer;
import net.altelor.bukkit.event.AlteLorBanEvent;
import net.altelor.bukkit.event.AlteLorUnbanEvent;
import net.altelor.core.AlteLorCore;
import net.altelor.core.api.AlteLorAPI;
import net.altelor.core.model.Ban;
import net.altelor.core.model.Mute;
import net.altelor.host.StandInServer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.milkbowl.vault.chat.Chat;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Commands typed at the console host or run by joined players, as staff use them. */
class CommandsTest {

    /**
     * Set by start(), so stop() closes whichever server was started last. A test that starts twice
     * must close the first server itself.
     */
    private TestServer t;

    @AfterEach
    void stop() {
        if (t != null) t.close();
    }

    private TestServer start(String... files) throws Exception {
        return t = new TestServer(files);
    }

    static UUID uuid(String name) {
        return StandInServer.offlineUuid(name);
    }

    /**
     * Counts stored kicks straight from the database, since a kick leaves no active state to query
     * through the API.
     */
    private static int kicks(String name) throws Exception {
        return AlteLorCore.getInstance().getDatabase().countKickHistory(uuid(name));
    }

    // ── One test a command ──────────────────────────────────────────────────

    @Test
    void ban() throws Exception {
        start();
        t.join("Steve", "10.0.0.5");
        t.join("Alex", "10.0.0.6");
        List<String> out = t.run("ban Steve griefing");
        has(out, "[CONSOLE] Steve has been banned.");
        // The appeal URL shows up in the kick text even though TestServer writes a web.yml with
        // the site disabled.
        has(out, "[kick Steve] You are banned from this server. | Reason: griefing | Banned by: CONSOLE | Expires: Never | Appeal at: http://localhost:8080/appeal");
        // Alex is the other online player and receives the public broadcast.
        has(out, "[Alex] Steve was banned by CONSOLE for Permanent: griefing");
        assertTrue(AlteLorAPI.isBanned(uuid("Steve")));
        // The ban disconnects the online target, so the server no longer finds Steve.
        assertNull(t.server.getPlayerExact("Steve"));
    }

    @Test
    void tempban() throws Exception {
        start();
        t.join("Steve", "10.0.0.5");
        has(t.run("tempban Steve 1h cheating"), "[CONSOLE] Steve has been banned.");
        Ban ban = AlteLorAPI.getActiveBan(uuid("Steve"));
        // 1h is 60 × 60 × 1000 = 3 600 000 ms.
        assertEquals(3_600_000L, ban.getDuration());
        assertEquals("cheating", ban.getReason());
    }

    @Test
    void banipTakesPermAsItsDurationAndKicksWithTheAppealUrl() throws Exception {
        start();
        t.join("Steve", "203.0.113.9");
        // perm in the duration slot means permanent rather than the first reason word, so the
        // stored reason is just "Cheating".
        List<String> out = t.run("banip 203.0.113.9 perm Cheating");
        has(out, "[CONSOLE] 203.0.113.9 has been banned.");
        has(out, "[kick Steve] You are banned from this server. | Reason: Cheating");
        has(out, "Appeal at: http://localhost:8080/appeal");
        hasNot(out, "{appeal-url}");
        Ban ban = AlteLorAPI.getActiveIPBan("203.0.113.9");
        assertEquals("Cheating", ban.getReason());
        assertTrue(ban.isPermanent());
        // The IP ban has no UUID. The join below shows it refuses a different name on the same
        // address.
        assertNull(ban.getUUID());
        has(t.run("join Alex 203.0.113.9"), "[login refused Alex] You are banned from this server. | Reason: Cheating");

        t.join("Bob", "198.51.100.2");
        // banip also accepts a player name and bans that player's address. 1d is 24 × 3 600 000 =
        // 86 400 000 ms.
        t.run("banip Bob 1d alt account");
        assertEquals(86_400_000L, AlteLorAPI.getActiveIPBan("198.51.100.2").getDuration());
    }

    @Test
    void unban() throws Exception {
        start();
        t.join("Steve", "10.0.0.5");
        t.run("ban Steve griefing");
        has(t.run("unban Steve"), "[CONSOLE] Steve has been unbanned.");
        assertFalse(AlteLorAPI.isBanned(uuid("Steve")));
        // A second unban answers "not banned" instead of failing.
        has(t.run("unban Steve"), "[CONSOLE] Steve is not banned.");
        has(t.run("join Steve 10.0.0.5"), "Steve joined the game");
    }

    @Test
    void unbanip() throws Exception {
        start();
        // The address need not belong to any player who has joined.
        t.run("banip 203.0.113.9 spam bots");
        has(t.run("unbanip 203.0.113.9"), "[CONSOLE] 203.0.113.9 has been unbanned.");
        assertFalse(AlteLorAPI.isIPBanned("203.0.113.9"));
        has(t.run("unbanip 203.0.113.9"), "[CONSOLE] 203.0.113.9 is not banned.");
    }

    @Test
    void mute() throws Exception {
        start();
        t.join("Steve", "10.0.0.5");
        List<String> out = t.run("mute Steve spam");
        has(out, "[CONSOLE] Steve has been muted.");
        // Steve, the only player online, sees the broadcast about himself.
        has(out, "[Steve] Steve was muted by CONSOLE for Permanent: spam");
        assertTrue(AlteLorAPI.isMuted(uuid("Steve")));
        out = t.run("chat Steve hello");
        has(out, "[Steve] You are muted.");
        has(out, "[Steve] Reason: spam Expires: Never");
        // The muted chat line is not delivered; Steve gets the reason and expiry instead.
        hasNot(out, "<Steve> hello");
    }

    @Test
    void tempmute() throws Exception {
        start();
        t.join("Steve", "10.0.0.5");
        has(t.run("tempmute Steve 30m caps"), "[CONSOLE] Steve has been muted.");
        // 30m is 30 × 60 000 = 1 800 000 ms.
        assertEquals(1_800_000L, AlteLorAPI.getActiveMute(uuid("Steve")).getDuration());
        // The duration is checked before the already-muted rule: Steve is still muted here, yet
        // the answer is about the duration.
        has(t.run("tempmute Steve later caps"), "[CONSOLE] Invalid duration: later");
    }

    @Test
    void unmute() throws Exception {
        start();
        t.join("Steve", "10.0.0.5");
        t.run("mute Steve spam");
        has(t.run("unmute Steve"), "[CONSOLE] Steve has been unmuted.");
        has(t.run("chat Steve hello"), "<Steve> hello");
        has(t.run("unmute Steve"), "[CONSOLE] Steve is not muted.");
    }

    @Test
    void kick() throws Exception {
        start();
        t.join("Steve", "10.0.0.5");
        List<String> out = t.run("kick Steve afk");
        has(out, "[kick Steve] You were kicked. | Reason: afk");
        has(out, "[CONSOLE] Steve has been kicked.");
        // Kicks are stored, so the count goes from 0 to 1.
        assertEquals(1, kicks("Steve"));
        // A kick needs the target online, and the first kick disconnected Steve.
        has(t.run("kick Steve afk"), "[CONSOLE] Player Steve was not found.");
    }

    @Test
    void warn() throws Exception {
        start();
        t.join("Steve", "10.0.0.5");
        List<String> out = t.run("warn Steve bad language");
        has(out, "[Steve] You were warned by CONSOLE.");
        has(out, "[Steve] Reason: bad language");
        // The count in the message includes the warning just given.
        has(out, "[Steve] Active warnings: 1");
        has(out, "[CONSOLE] Steve has been warned.");
        assertEquals(1, AlteLorAPI.getActiveWarningCount(uuid("Steve")));
    }

    @Test
    void unwarnRemovesAKnownIdAndRefusesAnUnknownOne() throws Exception {
        start();
        t.join("Steve", "10.0.0.5");
        t.run("warn Steve spam");
        // The warning id comes from the database, so the test reads the real one instead of
        // assuming it.
        int id = AlteLorAPI.getActiveWarnings(uuid("Steve")).get(0).getId();
        has(t.run("unwarn Steve " + id), "[CONSOLE] Warning #" + id + " of Steve has been removed.");
        assertEquals(0, AlteLorAPI.getActiveWarningCount(uuid("Steve")));
        has(t.run("unwarn Steve 999"), "[CONSOLE] No active warning #999.");
        // A non-numeric id gives the usage line, not the unknown-warning answer.
        has(t.run("unwarn Steve x"), "[CONSOLE] Usage: /unwarn <player> <id>");
    }

    @Test
    void history() throws Exception {
        // A page size of 2 over three records gives two pages, newest first. Page 1 holds the ban
        // and the second warning, page 2 the first warning.
        start("config.yml", "general:\n  page-size: 2\n");
        t.join("Steve", "10.0.0.5");
        t.run("warn Steve first");
        t.run("warn Steve second");
        t.run("ban Steve third");
        List<String> out = t.run("history Steve");
        has(out, "[CONSOLE] History of Steve (page 1/2)");
        has(out, "BAN third by CONSOLE");
        has(out, "WARN second by CONSOLE");
        out = t.run("history Steve 2");
        has(out, "(page 2/2)");
        has(out, "WARN first");
        // history needs a known player, not just a name.
        has(t.run("history Nobody"), "[CONSOLE] Player Nobody was not found.");
    }

    @Test
    void check() throws Exception {
        start();
        t.join("Steve", "10.0.0.5");
        t.run("ban Steve griefing");
        List<String> out = t.run("check Steve");
        has(out, "[CONSOLE] Check: Steve");
        // #1 is the ban's database id, the first row in a fresh database.
        has(out, "Banned (#1): griefing until Never");
        has(out, "Not muted.");
        has(out, "Active warnings: 0");
        has(out, "IP: 10.0.0.5");
    }

    @Test
    void banlistAndMutelist() throws Exception {
        start();
        has(t.run("banlist"), "[CONSOLE] There are no active bans.");
        has(t.run("mutelist"), "[CONSOLE] There are no active mutes.");
        t.join("Steve", "10.0.0.5");
        t.run("mute Steve spam");
        t.run("ban Steve griefing");
        List<String> out = t.run("banlist");
        // The heading reports the page, page count and total.
        has(out, "Active bans (page 1/1, 1 total)");
        has(out, "#1 Steve by CONSOLE (Permanent): griefing");
        has(t.run("mutelist"), "#1 Steve by CONSOLE (Permanent): spam");
    }

    @Test
    void altsAndDupeip() throws Exception {
        start();
        t.join("Steve", "10.0.0.7");
        t.join("Alex", "10.0.0.7");
        t.join("Bob", "10.0.0.8");
        List<String> out = t.run("alts Steve");
        has(out, "[CONSOLE] Accounts of Steve:");
        has(out, "- Alex");
        // alts leaves out the queried player, while dupeip below lists every account on the
        // address.
        hasNot(out, "- Steve");
        has(t.run("alts Bob"), "No other accounts found for Bob.");
        out = t.run("dupeip Steve");
        has(out, "Accounts on 10.0.0.7:");
        has(out, "- Steve");
        has(out, "- Alex");
    }

    @Test
    void altelorReloadInfoDebugAndImportUsage() throws Exception {
        start();
        // messages.yml is written after startup, so only a reload can pick up the new text.
        t.write("messages.yml", "admin:\n  reloaded: \"Reloaded again\"\n");
        has(t.run("altelor reload"), "[CONSOLE] Reloaded again");
        has(t.run("altelor info"), "Active mutes: 0");
        // The concrete database class comes from database.type, which defaults to sqlite.
        has(t.run("altelor debug"), "DB class: SQLiteDatabase");
        has(t.run("altelor import"), "Usage: /altelor import <litebans|advancedban|banmanager>");
        has(t.run("altelor"), "Available subcommands:");
    }

    @Test
    void tabCompletion() throws Exception {
        start();
        t.join("Steve", "10.0.0.5");
        t.join("Alex", "10.0.0.6");
        var console = t.server.getConsole();
        for (String name : List.of("ban", "tempban", "banip", "unban", "unbanip", "mute", "tempmute", "unmute",
                "kick", "warn", "unwarn", "history", "check", "alts", "dupeip")) {
            // The first argument completes online names by prefix, ignoring case: "st" finds Steve
            // but not Alex.
            assertEquals(List.of("Steve"), t.plugin.getCommand(name).tabComplete(console, name, new String[] {"st"}), name);
        }
        // The duration slot of banip offers perm among its suggestions.
        assertTrue(t.plugin.getCommand("banip").tabComplete(console, "banip", new String[] {"Steve", ""}).contains("perm"));
        // Of the altelor subcommands, only reload starts with "re".
        assertEquals(List.of("reload"), t.plugin.getCommand("altelor").tabComplete(console, "altelor", new String[] {"re"}));
    }

    // ── Login and chat ──────────────────────────────────────────────────────

    @Test
    void loginRecordsPlayersAndRefusesBannedOnes() throws Exception {
        start();
        t.join("Steve", "10.0.0.5");
        // Joining records the player's IP, which can be looked up by name.
        assertEquals("10.0.0.5", AlteLorAPI.getPlayerByName("Steve").getIp());
        t.run("quit Steve");
        t.run("ban Steve griefing");
        has(t.run("join Steve 10.0.0.9"), "[login refused Steve] You are banned from this server. | Reason: griefing");
        // The refused login still recorded the new address.
        assertEquals("10.0.0.9", AlteLorAPI.getPlayer(uuid("Steve")).getIp());
    }

    @Test
    void ipBanRefusesLoginOnlyWithIpBanning() throws Exception {
        start();
        t.run("banip 10.0.0.5 bots");
        has(t.run("join Steve 10.0.0.5"), "[login refused Steve]");
        // Closed by hand, because the second start replaces t and the AfterEach closes only the
        // newest server.
        t.close();
        // With ip-banning off, the same banip no longer refuses the login.
        start("config.yml", "general:\n  ip-banning: false\n");
        t.run("banip 10.0.0.5 bots");
        has(t.run("join Steve 10.0.0.5"), "Steve joined the game");
    }

    @Test
    void mutedPlayersBlockedCommandsOnlyListedOnes() throws Exception {
        // Only msg and tell are blocked for muted players, and the match ignores case, as /MSG
        // shows.
        start("config.yml", "mute:\n  blocked-commands: [msg, tell]\n");
        t.join("Steve", "10.0.0.5");
        t.run("mute Steve spam");
        has(t.run("cmd Steve /MSG Alex hi"), "[Steve] You are muted.");
        List<String> out = t.run("cmd Steve /spawn");
        hasNot(out, "You are muted.");
        // "Unknown command." here means /spawn got past the mute check, since nothing handles it.
        has(out, "[Steve] Unknown command.");
        t.run("unmute Steve");
        // Once unmuted, /msg is no longer intercepted.
        has(t.run("cmd Steve /msg Alex hi"), "[Steve] Unknown command.");
    }

    @Test
    void ipMuteBlocksChatOfEveryAccountOnTheAddress() throws Exception {
        start();
        t.join("Steve", "10.0.0.5");
        // Inserts an IP-only mute straight into the database, with no command involved, to show
        // that the chat check also matches by address.
        AlteLorCore.getInstance().getDatabase().insertMute(Mute.builder().ip("10.0.0.5").reason("spam").build());
        has(t.run("chat Steve hi"), "[Steve] You are muted.");
    }

    // ── Rules the commands rest on ──────────────────────────────────────────

    @Test
    void answersToMistakes() throws Exception {
        start();
        has(t.run("ban"), "[CONSOLE] Usage: /ban <player> [reason]");
        // The target must be known before anything is stored.
        has(t.run("ban Nobody"), "[CONSOLE] Player Nobody was not found.");
        // tempban without a duration falls back to the usage line before the target is looked up.
        has(t.run("tempban Nobody"), "[CONSOLE] Usage:");
        has(t.run("frobnicate"), "[CONSOLE] Unknown command.");
        t.join("Bob", "10.0.0.8");
        // Bob lacks altelor.ban, so the permission check answers before Alex, who is not online,
        // is looked up.
        has(t.run("cmd Bob /ban Alex"), "[Bob] You do not have permission to do that.");
        // Mod holds exactly the four punishment permissions, so the answer below comes from the
        // self-target check and not from the permission check.
        t.join("Mod", "10.0.0.9", "altelor.ban", "altelor.mute", "altelor.kick", "altelor.warn");
        for (String c : List.of("ban", "mute", "kick", "warn")) {
            has(t.run("cmd Mod /" + c + " Mod x"), "[Mod] You cannot punish yourself.");
        }
    }

    @Test
    void silentFlagReachesOnlyNotifyHolders() throws Exception {
        start();
        t.join("Steve", "10.0.0.5");
        t.join("Alex", "10.0.0.6", "altelor.notify");
        t.join("Bob", "10.0.0.7");
        // -s is removed from the reason and marks the ban silent. Only altelor.notify holders hear
        // of it, so Bob sees nothing.
        List<String> out = t.run("ban Steve -s xray");
        has(out, "[Alex] [Silent] Steve was banned by CONSOLE for Permanent: xray");
        hasNot(out, "[Bob]");
        assertEquals("xray", AlteLorAPI.getActiveBan(uuid("Steve")).getReason());
        assertTrue(AlteLorAPI.getActiveBan(uuid("Steve")).isSilent());

        // without altelor.ban.silent the flag is stripped but the ban is public
        t.join("Mod", "10.0.0.9", "altelor.ban");
        out = t.run("cmd Mod /ban Bob -s xray");
        has(out, "[Alex] Bob was banned by Mod for Permanent: xray");
    }

    @Test
    void exemptOnlineTargetsCannotBePunished() throws Exception {
        start();
        t.join("Steve", "10.0.0.5", "altelor.exempt.ban", "altelor.exempt.mute", "altelor.exempt.kick", "altelor.exempt.warn");
        // Each command checks its own altelor.exempt.<type> permission; tempban is covered by
        // altelor.exempt.ban, as no tempban permission is granted.
        for (String c : List.of("ban Steve x", "tempban Steve 1h x", "mute Steve x", "kick Steve x", "warn Steve x")) {
            has(t.run(c), "[CONSOLE] Steve cannot be punished.");
        }
        assertFalse(AlteLorAPI.isBanned(uuid("Steve")));
        assertFalse(AlteLorAPI.isMuted(uuid("Steve")));
        t.run("quit Steve");
        // Once Steve is offline his exempt permissions are not consulted, and the ban goes
        // through.
        has(t.run("ban Steve x"), "[CONSOLE] Steve has been banned.");
    }

    @Test
    void alreadyBannedAndAlreadyMuted() throws Exception {
        start();
        t.join("Steve", "10.0.0.5");
        t.run("mute Steve spam");
        has(t.run("mute Steve spam"), "[CONSOLE] Steve is already muted.");
        // The temporary forms meet the same active-punishment check as the permanent ones.
        has(t.run("tempmute Steve 1h spam"), "[CONSOLE] Steve is already muted.");
        t.run("ban Steve griefing");
        has(t.run("ban Steve griefing"), "[CONSOLE] Steve is already banned.");
        has(t.run("tempban Steve 1h griefing"), "[CONSOLE] Steve is already banned.");
        // An IP ban on Steve's address is separate from his UUID ban, so the first banip succeeds
        // and the second is refused.
        has(t.run("banip 10.0.0.5 x"), "has been banned.");
        has(t.run("banip 10.0.0.5 x"), "[CONSOLE] 10.0.0.5 is already banned.");
    }

    @Test
    void autoPunishAtItsExactCountDisconnectsTheTarget() throws Exception {
        // The rules fire at the exact warning count. Warning 2 kicks with {count} filled in;
        // warning 3 bans for 1h with "Accumulated warnings" as the reason and AlteLor[Auto] as the
        // operator.
        start("config.yml", "warnings:\n  auto-punish:\n"
                + "    - {count: 2, action: kick, reason: \"{count} warnings\"}\n"
                + "    - {count: 3, action: ban, duration: 1h}\n");
        t.join("Steve", "10.0.0.5");
        // One warning matches no rule.
        hasNot(t.run("warn Steve one"), "[kick Steve]");
        has(t.run("warn Steve two"), "[kick Steve] You were kicked. | Reason: 2 warnings");
        assertEquals(1, kicks("Steve"));
        // Steve rejoins, because the kick at two warnings disconnected him.
        t.join("Steve", "10.0.0.5");
        has(t.run("warn Steve three"), "[kick Steve] You are banned from this server. | Reason: Accumulated warnings");
        Ban ban = AlteLorAPI.getActiveBan(uuid("Steve"));
        assertEquals(3_600_000L, ban.getDuration());
        assertEquals("AlteLor[Auto]", ban.getOperator());
        // Still 1: the third warning runs only the count-3 rule, not the count-2 kick again.
        assertEquals(1, kicks("Steve"));
    }

    public static class Recorder implements Listener {
        boolean cancelBans;
        int unbans;

        @EventHandler
        public void onBan(AlteLorBanEvent e) { e.setCancelled(cancelBans); }

        @EventHandler
        public void onUnban(AlteLorUnbanEvent e) { unbans++; }
    }

    @Test
    void aCancelledBanEventStopsTheBan() throws Exception {
        start();
        Recorder recorder = new Recorder();
        t.server.registerEvents(recorder, t.plugin);
        t.join("Steve", "10.0.0.5");
        recorder.cancelBans = true;
        // With the event cancelled, the command answers with the already-banned text; nothing is
        // stored and Steve stays online.
        has(t.run("ban Steve griefing"), "[CONSOLE] Steve is already banned.");
        assertFalse(AlteLorAPI.isBanned(uuid("Steve")));
        assertNotNull(t.server.getPlayerExact("Steve"));
        recorder.cancelBans = false;
        t.run("ban Steve griefing");
        t.run("unban Steve");
        // Exactly one unban event fires for the one real unban.
        assertEquals(1, recorder.unbans);
    }

    @Test
    void theApiServiceIsAStaticFacadeOverTheCore() throws Exception {
        start();
        UUID u = uuid("Steve");
        // A ban made through the static API lands in the same storage the commands use, so
        // isBanned sees it.
        assertNotNull(AlteLorAPI.ban(u, "Steve", null, "api", "Plugin", null, "s", -1));
        assertTrue(AlteLorAPI.isBanned(u));
        assertTrue(AlteLorAPI.unban(u, "Plugin", null));
        // The lifted ban stays in history, so the count is 1.
        assertEquals(1, AlteLorAPI.getBanHistory(u).size());
    }

    /** An object of the interface whose named methods answer from the map; others return null. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        // A method missing from the map returns null, so any method with a primitive return type
        // that gets called must be in the map.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, m, args) -> answers.containsKey(m.getName()) ? answers.get(m.getName()).apply(args) : null);
    }

    @Test
    void hooksJoinWhenTheirPluginsAreEnabledAndWorkThroughThem() throws Exception {
        start();
        // Disabled first so the fake plugins and providers are in place when setEnabled(true)
        // enables it again below.
        t.server.disablePlugin(t.plugin);
        for (String name : List.of("ProtectCord", "LuckPerms", "Vault")) {
            // Each fake answers only getName and isEnabled, which is enough for it to appear as an
            // enabled plugin under that name.
            t.server.addPlugin(fake(Plugin.class, Map.of("getName", a -> name, "isEnabled", a -> true)));
        }
        Map<UUID, String> groups = Map.of(uuid("Mod"), "mod", uuid("Admin"), "admin");
        Map<String, Integer> weights = Map.of("mod", 10, "admin", 100);
        // getUser returns a User only for Mod and Admin. Its primary group leads to the weight:
        // mod 10, admin 100.
        UserManager users = fake(UserManager.class, Map.of("getUser", a -> groups.containsKey(a[0])
                ? fake(User.class, Map.of("getPrimaryGroup", b -> groups.get(a[0]))) : null));
        GroupManager groupManager = fake(GroupManager.class, Map.of("getGroup", a ->
                fake(Group.class, Map.of("getWeight", b -> OptionalInt.of(weights.get(a[0]))))));
        // register is not public, so the fake LuckPerms is installed through reflection. It stays
        // installed globally until the unregister call at the end.
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, fake(LuckPerms.class, Map.of("getUserManager", a -> users, "getGroupManager", a -> groupManager)));
        t.server.register(Chat.class, new Chat() {
            @Override public String getPlayerPrefix(String world, OfflinePlayer p) { return "[" + p.getName() + "] "; }
            @Override public String getPlayerSuffix(String world, OfflinePlayer p) { return ""; }
        }, t.plugin, ServicePriority.Normal);
        t.plugin.setEnabled(true);
        AlteLorBukkit bukkit = AlteLorBukkit.getInstance();

        // ProtectCord: the real_address metadata stands in for the proxy's address
        var steve = t.join("Steve", "10.0.0.5");
        // The metadata holds raw socket text. getRealIP returns it as is, while check and banip
        // use the bare address 198.51.100.7.
        steve.setMetadata("real_address", () -> "/198.51.100.7:25565");
        assertEquals("/198.51.100.7:25565", bukkit.getProtectCordHook().getRealIP(steve.getUniqueId()));
        has(t.run("check Steve"), "IP: 198.51.100.7");
        t.run("banip Steve proxy");
        assertTrue(AlteLorAPI.isIPBanned("198.51.100.7"));

        // LuckPerms: a higher-weight target is exempt
        t.join("Mod", "10.0.0.8", "altelor.kick");
        var admin = t.join("Admin", "10.0.0.9", "altelor.kick");
        // Mod (weight 10) cannot kick Admin (weight 100), but the reverse works.
        has(t.run("cmd Mod /kick Admin x"), "[Mod] Admin cannot be punished.");
        has(t.run("cmd Admin /kick Mod x"), "[Admin] Mod has been kicked.");

        // Vault: the registered chat provider gives prefixes
        assertEquals("[Admin] ", bukkit.getVaultHook().getPrefix(admin));
        // Removes the global LuckPerms instance so that later tests run without it.
        Method unregister = LuckPermsProvider.class.getDeclaredMethod("unregister");
        unregister.setAccessible(true);
        unregister.invoke(null);
    }
}
