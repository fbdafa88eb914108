/*
 * Handles /unwarn by warning id: it parses the id, resolves the player, and removes the warning
 * only when that id is among the player's active warnings. Failure is reported with the id, and
 * success with both name and id.
 */
package net.altelor.bukkit.command;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UnwarnCommand extends BaseCommand {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (noPermission(sender, "altelor.warn.remove")) return true;
        if (args.length < 2) {
            send(sender, msg().format("error.usage", "usage", "/unwarn <player> <id>"));
            return true;
        }

        int warnId;
        // A non-integer or out-of-range id, such as abc or 2147483648, reuses the usage message,
        // and this happens before any player lookup.
        try {
            warnId = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            send(sender, msg().format("error.usage", "usage", "/unwarn <player> <id>"));
            return true;
        }

        UUID operatorUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : null;
        ResolvedPlayer rp = resolvePlayer(sender, args[0]);
        if (rp == null) return true;

        // Removal goes by warning id, so the id must be one of this player's active warnings.
        boolean removed = core().getWarnManager().getActiveWarnings(rp.uuid).stream()
                .anyMatch(w -> w.getId() == warnId)
                && core().getWarnManager().removeWarning(warnId, sender.getName(), operatorUUID);
        // One message covers both an id outside the player's active warnings and a removal the
        // manager reports as failed.
        if (!removed) {
            send(sender, msg().format("warn.not-warned", "id", String.valueOf(warnId)));
        } else {
            send(sender, msg().format("warn.unwarned", "player", rp.name, "id", String.valueOf(warnId)));
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return filterTabComplete(onlinePlayerNames(), args[0]);
        return Collections.emptyList();
    }
}
