/*
 * Mutes a player, online or not, without a parsed length. The target comes from resolvePlayer, and
 * the self-mute and exemption checks run first. The reason and optional "-s " flag are then read,
 * and the mute manager creates the Mute. The broadcast, either public or limited to altelor.notify
 * holders when silent, is built from the returned record.
 */
package net.altelor.bukkit.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.altelor.bukkit.compat.VersionAdapter;
import net.altelor.core.model.Mute;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /mute <jugador> [razón] — muteo permanente.
 * Flag -s para mute silencioso (solo el staff lo ve).
 */
public class MuteCommand extends BaseCommand {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (noPermission(sender, "altelor.mute")) return true;

        if (args.length < 1) {
            send(sender, msg().format("error.usage", "usage", "/mute <player> [reason]"));
            return true;
        }

        ResolvedPlayer target = resolvePlayer(sender, args[0]);
        if (target == null) return true;

        // UUIDs are compared, so a player cannot mute themselves under any typed name; console
        // senders skip this check.
        if (sender instanceof Player && ((Player) sender).getUniqueId().equals(target.uuid)) {
            send(sender, msg().format("error.self-punish"));
            return true;
        }

        // target.online is passed as the player, and it may be null for an offline target.
        if (checkExempt(sender, target.name, "altelor.exempt.mute", target.online)) return true;

        // Reason words are joined from the second argument onward. With none, the
        // mute.default-reason message is used.
        String reason = args.length > 1
                ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                : msg().get("mute.default-reason");

        boolean silent = false;
        // Only a leading "-s " followed by text counts as the flag. Without altelor.mute.silent
        // the flag is dropped, but the mute is announced to everyone.
        if (reason.startsWith("-s ")) {
            reason = reason.substring(3).trim();
            silent = sender.hasPermission("altelor.mute.silent");
        }

        // Null for console senders, whose name alone identifies the operator.
        UUID operatorUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : null;

        // -1L is passed as the duration, where TempBanCommand passes a parsed length.
        Mute mute = core().getMuteManager()
                .mute(target.uuid, target.name, target.ip, reason,
                        sender.getName(), operatorUUID,
                        getServer(), -1L, silent, null);

        // A null Mute is reported as the player already being muted, and nothing is broadcast.
        if (mute == null) {
            send(sender, msg().format("mute.already-muted", "player", target.name));
            return true;
        }

        send(sender, msg().format("mute.muted", "player", target.name));

        if (!silent) {
            // The broadcast text is built from the stored Mute rather than the local reason
            // string.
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
        return Collections.emptyList();
    }
}
