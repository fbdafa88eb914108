/*
 * Handles /ban by issuing a permanent ban through the core ban manager. It checks permission,
 * resolves the target, refuses self-bans and exempt targets, and builds the reason from the
 * remaining arguments, where a leading "-s " asks for silence. After a successful ban it kicks the
 * target if online, confirms to the sender and broadcasts either to everyone or, when silent, only
 * to holders of altelor.notify.
 */
package net.altelor.bukkit.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.altelor.bukkit.compat.VersionAdapter;
import net.altelor.core.model.Ban;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /ban <player> [reason] */
public class BanCommand extends BaseCommand {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (noPermission(sender, "altelor.ban")) return true;
        if (args.length < 1) {
            send(sender, msg().format("error.usage", "usage", "/ban <player> [reason]"));
            return true;
        }

        ResolvedPlayer target = resolvePlayer(sender, args[0]);
        if (target == null) return true;
        // Console senders have no UUID, so the self-ban check applies only to players.
        if (sender instanceof Player && ((Player) sender).getUniqueId().equals(target.uuid)) {
            send(sender, msg().format("error.self-punish"));
            return true;
        }
        // checkExempt can block only an online target; offline targets pass straight through.
        if (checkExempt(sender, target.name, "altelor.exempt.ban", target.online)) return true;

        // Arguments after the name are rejoined with spaces, e.g. "/ban Steve -s griefing spawn"
        // gives "-s griefing spawn" before the flag check below.
        String reason = args.length > 1
                ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                : msg().get("ban.default-reason");
        boolean silent = false;
        // The flag is recognised only as the first token followed by a space, so a reason of just
        // "-s" stays literal; a sender without altelor.ban.silent still has the flag removed but
        // gets a public ban.
        if (reason.startsWith("-s ")) {
            reason = reason.substring(3).trim();
            silent = sender.hasPermission("altelor.ban.silent");
        }

        UUID operatorUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : null;
        // Passes -1L, the same value BanIPCommand uses when no duration argument is given.
        Ban ban = core().getBanManager().ban(target.uuid, target.name, target.ip,
                reason, sender.getName(), operatorUUID, getServer(), -1L, silent, null);

        // A null result from the ban manager is reported to the sender as the player already being
        // banned.
        if (ban == null) {
            send(sender, msg().format("ban.already-banned", "player", target.name));
            return true;
        }

        // Kick if online
        if (target.online != null) {
            // The appeal-url placeholder is filled after the punishment formatting, from its own
            // message entry.
            String kickMsg = msg().formatPunishment("ban.kick-message", ban);
            kickMsg = kickMsg.replace("{appeal-url}", msg().get("appeal-url"));
            VersionAdapter.kick(target.online, kickMsg);
        }

        send(sender, msg().format("ban.banned", "player", target.name));

        // Broadcast
        if (!silent) {
            String broadcast = msg().formatPunishment("ban.broadcast", ban);
            for (Player p : Bukkit.getOnlinePlayers()) VersionAdapter.sendMessage(p, broadcast);
        } else {
            // Silent bans still reach online players holding altelor.notify.
            String broadcast = msg().formatPunishment("ban.broadcast-silent", ban);
            for (Player p : Bukkit.getOnlinePlayers())
                if (p.hasPermission("altelor.notify")) VersionAdapter.sendMessage(p, broadcast);
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return filterTabComplete(onlinePlayerNames(), args[0]);
        return Collections.emptyList();
    }
}
