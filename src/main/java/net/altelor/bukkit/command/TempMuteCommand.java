/*
 * Handles /tempmute: after permission, argument-count, target, self-target and exemption checks,
 * it parses a duration, builds a reason with an optional silent flag, asks the mute manager to
 * store a timed mute, then reports to the sender and broadcasts. Each failed check sends one
 * message and still returns true, so Bukkit does not print the command's own usage text.
 */
package net.altelor.bukkit.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.altelor.bukkit.compat.VersionAdapter;
import net.altelor.core.model.Mute;
import net.altelor.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TempMuteCommand extends BaseCommand {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (noPermission(sender, "altelor.mute.temp")) return true;
        if (args.length < 2) {
            send(sender, msg().format("error.usage", "usage", "/tempmute <player> <duration> [reason]"));
            return true;
        }

        ResolvedPlayer target = resolvePlayer(sender, args[0]);
        if (target == null) return true;

        // Only player senders can reach this check, since the console has no UUID to compare with
        // the target.
        if (sender instanceof Player && ((Player) sender).getUniqueId().equals(target.uuid)) {
            send(sender, msg().format("error.self-punish"));
            return true;
        }

        if (checkExempt(sender, target.name, "altelor.exempt.mute", target.online)) return true;

        // A result of -1L marks an unparseable duration and stops the command before anything is
        // stored.
        long duration = TimeUtil.parse(args[1]);
        if (duration == -1L) {
            send(sender, msg().format("error.invalid-duration", "input", args[1]));
            return true;
        }

        String reason;
        if (args.length > 2) {
            reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        } else {
            reason = msg().get("mute.temp-default-reason");
        }

        boolean silent = false;
        // The "-s " prefix is stripped whether or not the sender may mute silently; without the
        // permission the mute stays public. Example: args Steve 1h -s spam give reason "-s spam",
        // which becomes "spam".
        if (reason.startsWith("-s ")) {
            reason = reason.substring(3).trim();
            silent = sender.hasPermission("altelor.mute.silent");
        }

        // Console and other non-player senders are recorded with a null operator UUID.
        UUID operatorUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : null;

        Mute mute = core().getMuteManager().mute(target.uuid, target.name, target.ip,
            reason, sender.getName(), operatorUUID, getServer(), duration, silent, null);

        // A null result is reported as the target already being muted, and nothing is broadcast.
        if (mute == null) {
            send(sender, msg().format("mute.already-muted", "player", target.name));
            return true;
        }

        send(sender, msg().format("mute.muted", "player", target.name));

        if (!silent) {
            String broadcast = msg().formatPunishment("mute.broadcast", mute);
            for (Player p : Bukkit.getOnlinePlayers()) {
                VersionAdapter.sendMessage(p, broadcast);
            }
        } else {
            String broadcast = msg().formatPunishment("mute.broadcast-silent", mute);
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
        // Fixed duration suggestions, not filtered by what has been typed, unlike the player
        // names.
        if (args.length == 2) return Arrays.asList("30m", "1h", "6h", "1d", "7d");
        return Collections.emptyList();
    }
}
