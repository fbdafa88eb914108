/*
 * Bans a player for a parsed length of time. After the permission, argument-count, self-ban and
 * exemption checks, TimeUtil.parse reads the second argument. The reason and optional "-s " flag
 * are read from the rest, and the ban manager creates the Ban. An online target is then kicked
 * with a message built from that record, and the ban is announced to everyone or, when silent,
 * only to altelor.notify holders.
 */
package net.altelor.bukkit.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.altelor.bukkit.compat.VersionAdapter;
import net.altelor.core.model.Ban;
import net.altelor.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /tempban <jugador> <duración> [razón] — baneo temporal.
 */
public class TempBanCommand extends BaseCommand {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (noPermission(sender, "altelor.ban.temp")) return true;

        // Both name and duration are required; the reason is optional.
        if (args.length < 2) {
            send(sender, msg().format("error.usage", "usage", "/tempban <player> <duration> [reason]"));
            return true;
        }

        ResolvedPlayer target = resolvePlayer(sender, args[0]);
        if (target == null) return true;

        // Self-ban is refused only for player senders, by UUID.
        if (sender instanceof Player && ((Player) sender).getUniqueId().equals(target.uuid)) {
            send(sender, msg().format("error.self-punish"));
            return true;
        }

        if (checkExempt(sender, target.name, "altelor.exempt.ban", target.online)) return true;

        // A result of -1 means the input could not be read. This check runs after target
        // resolution and the exemption check.
        long duration = TimeUtil.parse(args[1]);
        if (duration == -1) {
            send(sender, msg().format("error.invalid-duration", "input", args[1]));
            return true;
        }

        // The reason starts at the third argument because the second is the duration. With none,
        // the ban.temp-default-reason message is used.
        String reason = args.length > 2
                ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                : msg().get("ban.temp-default-reason");

        boolean silent = false;
        // Only a leading "-s " followed by text is treated as the flag. Without
        // altelor.ban.silent the flag is stripped, but the ban is still broadcast publicly.
        if (reason.startsWith("-s ")) {
            reason = reason.substring(3).trim();
            silent = sender.hasPermission("altelor.ban.silent");
        }

        // Null for console senders, which are recorded by name only.
        UUID operatorUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : null;

        Ban ban = core().getBanManager()
                .ban(target.uuid, target.name, target.ip, reason,
                        sender.getName(), operatorUUID,
                        getServer(), duration, silent, null);

        // A null Ban is reported as the player already being banned, and no kick or broadcast
        // follows.
        if (ban == null) {
            send(sender, msg().format("ban.already-banned", "player", target.name));
            return true;
        }

        // Offline targets only get the stored ban; online ones are also disconnected.
        if (target.online != null) {
            String kickMsg = msg().formatPunishment("ban.kick-message", ban);
            // The {appeal-url} placeholder is filled after formatPunishment, from the appeal-url
            // message.
            kickMsg = kickMsg.replace("{appeal-url}", msg().get("appeal-url"));
            VersionAdapter.kick(target.online, kickMsg);
        }

        send(sender, msg().format("ban.banned", "player", target.name));

        if (!silent) {
            // Both broadcasts are built from the returned Ban, not from the local reason string.
            String broadcast = msg().formatPunishment("ban.broadcast", ban);
            for (Player p : Bukkit.getOnlinePlayers()) {
                VersionAdapter.sendMessage(p, broadcast);
            }
        } else {
            String broadcast = msg().formatPunishment("ban.broadcast-silent", ban);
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
        // These duration suggestions are returned as they are, not filtered by the typed prefix.
        if (args.length == 2) return Arrays.asList("1h", "1d", "7d", "30d", "perm");
        return Collections.emptyList();
    }
}
