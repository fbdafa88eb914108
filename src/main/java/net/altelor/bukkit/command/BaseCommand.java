/*
 * Holds the helpers shared by the AlteLor commands: access to the core and its messages, sending
 * text (coloured for players, stripped for the console), the permission gate, resolving a player
 * argument to a UUID, name, IP and online handle, the exempt and LuckPerms weight check, and
 * tab-completion filtering. Helpers that reject something first message the sender and then return
 * true or null, so a caller can simply return.
 */
package net.altelor.bukkit.command;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.altelor.bukkit.AlteLorBukkit;
import net.altelor.bukkit.compat.VersionAdapter;
import net.altelor.bukkit.hook.LuckPermsHook;
import net.altelor.bukkit.hook.ProtectCordHook;
import net.altelor.core.AlteLorCore;
import net.altelor.core.api.PlayerManager;
import net.altelor.core.config.MessageManager;
import net.altelor.core.model.FluxPlayer;
import net.altelor.core.util.ColorUtil;
import net.altelor.core.util.IPUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Base class for all AlteLor Bukkit commands.
 *
 * Provides helpers for: message sending, player resolution,
 * ProtectCord-aware IP retrieval, and LuckPerms weight checks.
 */
public abstract class BaseCommand implements CommandExecutor, TabCompleter {

    /**
     * Looks up the core singleton on every call instead of keeping a reference.
     */
    protected AlteLorCore core() {
        return AlteLorCore.getInstance();
    }

    protected MessageManager msg() {
        return core().getMessageManager();
    }

    /** Send a (potentially colorized) message to a CommandSender. */
    protected void send(CommandSender sender, String message) {
        // Players get the message through VersionAdapter, and any other sender receives it with
        // colour codes stripped.
        if (sender instanceof Player) {
            VersionAdapter.sendMessage((Player) sender, message);
        } else {
            sender.sendMessage(ColorUtil.strip(message));
        }
    }

    /** Send a multi-line message. */
    protected void sendLines(CommandSender sender, String message) {
        // Each line is sent on its own; an empty segment between two "\n" is still sent as an
        // empty line.
        for (String line : message.split("\n")) send(sender, line);
    }

    /** Check permission; sends error and returns true if denied. */
    protected boolean noPermission(CommandSender sender, String permission) {
        // Returns true on denial, so callers use the form "if (noPermission(...)) return true;".
        if (!sender.hasPermission(permission)) {
            send(sender, msg().format("error.no-permission"));
            return true;
        }
        return false;
    }

    /**
     * Resolve a player argument: handles online players (via ProtectCord real IP)
     * and offline players (via PlayerManager).
     */
    protected ResolvedPlayer resolvePlayer(CommandSender sender, String name) {
        // Try online exact match first
        Player online = Bukkit.getPlayerExact(name);
        // An online match is preferred over the stored record, so the IP reflects the current
        // connection.
        if (online != null) {
            ProtectCordHook pcHook = AlteLorBukkit.getInstance().getProtectCordHook();
            InetSocketAddress rawAddr = online.getAddress();
            String baseIP = (rawAddr != null && rawAddr.getAddress() != null)
                    ? IPUtil.cleanIP(rawAddr.getAddress().getHostAddress()) : "0.0.0.0";
            String ip;
            if (pcHook != null) {
                String real = pcHook.getRealIP(online.getUniqueId());
                ip = real != null ? IPUtil.cleanIP(real) : baseIP;
            } else {
                ip = baseIP;
            }
            return new ResolvedPlayer(online.getUniqueId(), online.getName(), ip, online);
        }

        // Try offline DB
        PlayerManager pm = core().getPlayerManager();
        // An offline result carries no Player, so later kicks and the exempt check skip it, and
        // its IP may be null.
        FluxPlayer fp = pm.getPlayerByName(name);
        if (fp != null) {
            return new ResolvedPlayer(fp.getUUID(), fp.getName(), fp.getIp(), null);
        }

        // Null tells the caller that the sender has already been told and that it should stop.
        send(sender, msg().format("error.player-not-found", "player", name));
        return null;
    }

    /**
     * Check if sender can punish the target; handles LuckPerms weight + exempt perms.
     * Returns true if punishment should be blocked.
     */
    protected boolean checkExempt(CommandSender sender, String targetName,
                                  String exemptPermission, Player targetOnline) {
        // The exempt permission can be checked only on an online target, so offline targets are
        // never blocked here.
        if (targetOnline != null && targetOnline.hasPermission(exemptPermission)) {
            send(sender, msg().format("error.player-exempt", "player", targetName));
            return true;
        }
        // The weight comparison needs both sides online as players; console senders and offline
        // targets skip it.
        if (sender instanceof Player && targetOnline != null) {
            LuckPermsHook lp = AlteLorBukkit.getInstance().getLuckPermsHook();
            if (lp != null && lp.isHigherWeight(targetOnline, (Player) sender)) {
                send(sender, msg().format("error.player-exempt", "player", targetName));
                return true;
            }
        }
        return false;
    }

    /** Server name from config. */
    protected String getServer() {
        // Falls back to "Survival" when general.server-name is not set.
        return core().getConfigManager().getString("general.server-name", "Survival");
    }

    /** Names of all online players. */
    protected List<String> onlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
        return names;
    }

    /** Tab completion helper: filter list by partial input. */
    protected List<String> filterTabComplete(List<String> options, String partial) {
        List<String> result = new ArrayList<>();
        for (String opt : options) {
            // Case-insensitive prefix match; an empty partial matches every option.
            if (opt.toLowerCase().startsWith(partial.toLowerCase())) result.add(opt);
        }
        return result;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Default for commands without completion; subclasses override it per argument position.
        return Collections.emptyList();
    }

    /**
     * Resolution result: online is null for players found only in the stored records, and ip may
     * then be null, which AltsCommand checks for.
     */
    protected static class ResolvedPlayer {
        public final UUID uuid;
        public final String name;
        public final String ip;
        public final Player online;

        ResolvedPlayer(UUID uuid, String name, String ip, Player online) {
            this.uuid = uuid;
            this.name = name;
            this.ip = ip;
            this.online = online;
        }
    }
}
