/*
 * Handles /warn: after permission, target, self-target and exemption checks, it builds the reason
 * and optional silent flag and stores the warning through the warn manager. It then tells an
 * online target, confirms to the sender and broadcasts. The reason is every argument after the
 * player name, or a configured default when none is given.
 */
package net.altelor.bukkit.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.altelor.bukkit.compat.VersionAdapter;
import net.altelor.core.model.Warning;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class WarnCommand extends BaseCommand {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (noPermission(sender, "altelor.warn")) return true;
        if (args.length < 1) {
            send(sender, msg().format("error.usage", "usage", "/warn <player> [reason]"));
            return true;
        }

        ResolvedPlayer target = resolvePlayer(sender, args[0]);
        if (target == null) return true;

        if (sender instanceof Player && ((Player) sender).getUniqueId().equals(target.uuid)) {
            send(sender, msg().format("error.self-punish"));
            return true;
        }

        if (checkExempt(sender, target.name, "altelor.exempt.warn", target.online)) return true;

        String reason;
        if (args.length > 1) {
            // Example: /warn Steve bad language joins the arguments from index 1 onward into "bad
            // language".
            reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        } else {
            reason = msg().get("warn.default-reason");
        }

        boolean silent = false;
        // The "-s " prefix is removed even without altelor.warn.silent, which only decides whether
        // silent is set.
        if (reason.startsWith("-s ")) {
            reason = reason.substring(3).trim();
            silent = sender.hasPermission("altelor.warn.silent");
        }

        UUID operatorUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : null;

        Warning warn = core().getWarnManager().warn(target.uuid, target.name, target.ip,
            reason, sender.getName(), operatorUUID, getServer(), -1L, silent);

        // A null warning is treated as a storage failure: the target gets no notice and nothing is
        // broadcast.
        if (warn == null) {
            send(sender, msg().format("error.database-error"));
            return true;
        }

        // Read after the warning is stored, and passed to the target's message as the count
        // placeholder.
        int warnCount = core().getWarnManager().countActiveWarnings(target.uuid);

        // Offline targets get no direct message, though the warning is still stored.
        if (target.online != null) {
            String received = msg().format("warn.received", "operator", sender.getName(),
                "reason", reason, "count", String.valueOf(warnCount));
            // The formatted text may hold several lines, and each is sent as its own chat message.
            for (String line : received.split("\n")) {
                VersionAdapter.sendMessage(target.online, line);
            }
        }

        send(sender, msg().format("warn.warned", "player", target.name));

        // Silent notices reach only holders of altelor.notify; the sender got the confirmation
        // above either way.
        if (!silent) {
            String broadcast = msg().formatPunishment("warn.broadcast", warn);
            for (Player p : Bukkit.getOnlinePlayers()) {
                VersionAdapter.sendMessage(p, broadcast);
            }
        } else {
            String broadcast = msg().formatPunishment("warn.broadcast-silent", warn);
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
        if (args.length == 1) return filterTabComplete(onlinePlayerNames(), args[0]);
        return Collections.emptyList();
    }
}
