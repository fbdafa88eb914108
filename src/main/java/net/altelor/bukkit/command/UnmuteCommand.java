/*
 * Handles /unmute: it resolves the named player and asks the mute manager to lift the UUID mute.
 * If that removed nothing and an IP is known, it asks the manager to lift an IP mute on that
 * address, then tells the sender which outcome occurred.
 */
package net.altelor.bukkit.command;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UnmuteCommand extends BaseCommand {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (noPermission(sender, "altelor.unmute")) return true;
        if (args.length < 1) {
            send(sender, msg().format("error.usage", "usage", "/unmute <player>"));
            return true;
        }

        ResolvedPlayer target = resolvePlayer(sender, args[0]);
        if (target == null) return true;

        // Non-player senders are passed as a null operator UUID alongside their name.
        UUID operatorUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : null;

        boolean removed = core().getMuteManager().unmute(target.uuid, sender.getName(), operatorUUID, null);
        // Skipped when a UUID mute was removed, and when the resolved player has no recorded IP.
        if (!removed && target.ip != null) {
            removed = core().getMuteManager().unmuteIP(target.ip, sender.getName(), operatorUUID, null);
        }

        if (!removed) {
            send(sender, msg().format("mute.not-muted", "player", target.name));
        } else {
            send(sender, msg().format("mute.unmuted", "player", target.name));
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return filterTabComplete(onlinePlayerNames(), args[0]);
        return Collections.emptyList();
    }
}
