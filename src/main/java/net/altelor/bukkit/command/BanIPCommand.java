package net.altelor.bukkit.command;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.altelor.bukkit.AlteLorBukkit;
import net.altelor.bukkit.compat.VersionAdapter;
import net.altelor.bukkit.hook.ProtectCordHook;
import net.altelor.core.model.Ban;
import net.altelor.core.util.IPUtil;
import net.altelor.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /banip <player|ip> [duration] [reason] */
public class BanIPCommand extends BaseCommand {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (noPermission(sender, "altelor.ban.ip")) return true;
        if (args.length < 1) {
            send(sender, msg().format("error.usage", "usage", "/banip <player|ip> [duration] [reason]"));
            return true;
        }

        String ip;
        String playerName = args[0];

        // A literal IP is used without cleanIP and playerName stays the typed argument, so the
        // broadcast then shows the IP in the player slot.
        if (IPUtil.isValidIP(args[0])) {
            ip = args[0];
        } else {
            Player online = Bukkit.getPlayerExact(args[0]);
            if (online != null) {
                ProtectCordHook pcHook = AlteLorBukkit.getInstance().getProtectCordHook();
                InetSocketAddress onlineAddr = online.getAddress();
                String rawOnlineIP = (onlineAddr != null && onlineAddr.getAddress() != null)
                        ? onlineAddr.getAddress().getHostAddress() : "0.0.0.0";
                if (pcHook != null) {
                    String real = pcHook.getRealIP(online.getUniqueId());
                    // A ProtectCord real IP wins over the socket address; either one is passed
                    // through cleanIP.
                    ip = real != null ? IPUtil.cleanIP(real) : IPUtil.cleanIP(rawOnlineIP);
                } else {
                    ip = IPUtil.cleanIP(rawOnlineIP);
                }
                playerName = online.getName();
            } else {
                // Offline players use the IP kept in their stored record; resolvePlayer has
                // already messaged the sender when it returns null.
                ResolvedPlayer rp = resolvePlayer(sender, args[0]);
                if (rp == null) return true;
                ip = rp.ip;
                playerName = rp.name;
            }
        }

        // offset is the index of the first reason word and moves to 2 only when args[1] is taken
        // as a duration.
        int offset = 1;
        long duration = -1;
        if (args.length > 1) {
            // For example "/banip Steve 7d spam" sets the duration from "7d" and the reason to
            // "spam", while for "/banip Steve spam" the duration stays -1 and "spam" starts the
            // reason if parse does not return a positive value for it.
            long parsed = TimeUtil.parse(args[1]);
            // A permanent keyword such as "perm" is a duration too, not the start of the reason.
            if (parsed > 0 || args[1].matches("(?i)perm(anent)?|never")) { duration = parsed; offset = 2; }
        }

        String reason = args.length > offset
                ? String.join(" ", Arrays.copyOfRange(args, offset, args.length))
                : msg().get("ban.ip-default-reason");
        boolean silent = false;
        // Same "-s " rule as /ban: the flag is always removed, but silence needs
        // altelor.ban.silent.
        if (reason.startsWith("-s ")) {
            reason = reason.substring(3).trim();
            silent = sender.hasPermission("altelor.ban.silent");
        }

        UUID operatorUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : null;
        // A null result from banIP is reported as already banned, using the IP as the name.
        Ban ban = core().getBanManager().banIP(ip, reason, sender.getName(), operatorUUID, getServer(), duration, silent);

        if (ban == null) {
            send(sender, msg().format("ban.already-banned", "player", ip));
            return true;
        }

        // Kick all online players with that IP — use getRealIP for ProtectCord users
        ProtectCordHook pcHook = AlteLorBukkit.getInstance().getProtectCordHook();
        // Each online player's address is worked out the same way as the target's, so a
        // ProtectCord user is matched on the real IP and not the proxy's.
        for (Player p : Bukkit.getOnlinePlayers()) {
            String pIP;
            if (pcHook != null) {
                String real = pcHook.getRealIP(p.getUniqueId());
                InetSocketAddress pa = p.getAddress();
                String pRaw = (pa != null && pa.getAddress() != null)
                        ? pa.getAddress().getHostAddress() : "0.0.0.0";
                pIP = real != null ? IPUtil.cleanIP(real) : IPUtil.cleanIP(pRaw);
            } else {
                InetSocketAddress pa = p.getAddress();
                pIP = IPUtil.cleanIP((pa != null && pa.getAddress() != null)
                        ? pa.getAddress().getHostAddress() : "0.0.0.0");
            }
            // An exact string match against the banned IP; more than one player can be kicked when
            // they share it.
            if (pIP.equals(ip)) {
                String kickMsg = msg().formatPunishment("ban.kick-message", ban)
                        .replace("{appeal-url}", msg().get("appeal-url"));
                VersionAdapter.kick(p, kickMsg);
            }
        }

        send(sender, msg().format("ban.banned", "player", ip));

        if (!silent) {
            // Unlike /ban, this message is built from named values, and the duration shown is the
            // local parsed value.
            String broadcast = msg().format("ban.ip-broadcast",
                    "player", playerName,
                    "ip", ip,
                    "operator", sender.getName(),
                    "reason", reason,
                    "duration", TimeUtil.formatDuration(duration));
            for (Player p : Bukkit.getOnlinePlayers()) VersionAdapter.sendMessage(p, broadcast);
        } else {
            String broadcast = msg().format("ban.ip-broadcast-silent",
                    "player", playerName,
                    "ip", ip,
                    "operator", sender.getName(),
                    "reason", reason,
                    "duration", TimeUtil.formatDuration(duration));
            for (Player p : Bukkit.getOnlinePlayers())
                if (p.hasPermission("altelor.notify")) VersionAdapter.sendMessage(p, broadcast);
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return filterTabComplete(onlinePlayerNames(), args[0]);
        // Second-argument suggestions; "perm" is accepted through the keyword pattern in
        // onCommand.
        if (args.length == 2) return Arrays.asList("1h", "1d", "7d", "perm");
        return Collections.emptyList();
    }
}
