/*
 * Kicks an online player by exact name. After the permission, self-target and exemption checks,
 * the reason is joined from the remaining arguments, with an optional leading "-s " flag. The kick
 * manager then creates a Kick, and only when one is returned is the player disconnected with a
 * message built from that record. The sender is told, and the kick is announced to everyone or,
 * when silent, only to players with altelor.notify.
 */
package net.altelor.bukkit.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.altelor.bukkit.compat.VersionAdapter;
import net.altelor.core.model.Kick;
import net.altelor.core.util.IPUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /kick <jugador> [razón] — kickea a un jugador online.
 * Flag -s para kick silencioso (requiere altelor.kick.silent).
 */
public class KickCommand extends BaseCommand {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (noPermission(sender, "altelor.kick")) return true;

        if (args.length < 1) {
            send(sender, msg().format("error.usage", "usage", "/kick <player> [reason]"));
            return true;
        }

        // This is an exact, online-only lookup, unlike the other commands that go through
        // resolvePlayer. An offline or partly typed name gets player-not-found.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            send(sender, msg().format("error.player-not-found", "player", args[0]));
            return true;
        }

        // Only a Player sender can match; the console never hits this check.
        if (sender instanceof Player && ((Player) sender).getUniqueId().equals(target.getUniqueId())) {
            send(sender, msg().format("error.self-punish"));
            return true;
        }

        if (checkExempt(sender, target.getName(), "altelor.exempt.kick", target)) return true;

        // Words after the name are rejoined with single spaces. With no reason, the
        // kick.default-reason message is used, and the "-s " check below sees that text too.
        String reason = args.length > 1
                ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                : msg().get("kick.default-reason");

        boolean silent = false;
        // "/kick Foo -s spam" yields reason "spam". The flag is removed even without
        // altelor.kick.silent, in which case silent stays false and the kick is announced
        // publicly.
        if (reason.startsWith("-s ")) {
            reason = reason.substring(3).trim();
            silent = sender.hasPermission("altelor.kick.silent");
        }

        // Console senders are recorded by name only, with a null operator UUID.
        UUID operatorUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : null;
        var addr = target.getAddress();
        String ip = addr != null && addr.getAddress() != null
                ? IPUtil.cleanIP(addr.getAddress().getHostAddress()) : "0.0.0.0";

        Kick kick = core().getKickManager()
                .kick(target.getUniqueId(), target.getName(), ip, reason,
                        sender.getName(), operatorUUID, getServer(), silent, null);

        // The kick manager is called before the disconnect. On a null result the player stays
        // online and the sender gets the database-error message.
        if (kick == null) {
            send(sender, msg().format("error.database-error"));
            return true;
        }

        // Kick al jugador con mensaje formateado
        String kickMsg = msg().formatPunishment("kick.kick-message", kick);
        // The disconnect message is built from the returned Kick, while the broadcasts below use
        // the local reason string.
        VersionAdapter.kick(target, kickMsg);

        send(sender, msg().format("kick.kicked", "player", target.getName()));

        if (!silent) {
            // Broadcast global
            String broadcast = msg().format("kick.broadcast",
                    "player", target.getName(), "operator", sender.getName(), "reason", reason);
            for (Player p : Bukkit.getOnlinePlayers()) {
                VersionAdapter.sendMessage(p, broadcast);
            }
        } else {
            // Silencioso: notificar solo a staff
            String broadcast = msg().format("kick.broadcast-silent",
                    "player", target.getName(), "operator", sender.getName(), "reason", reason);
            // A silent kick still reaches every online player holding altelor.notify.
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("altelor.notify")) {
                    VersionAdapter.sendMessage(p, broadcast);
                }
            }
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return filterTabComplete(onlinePlayerNames(), args[0]);
        }
        return Collections.emptyList();
    }
}
