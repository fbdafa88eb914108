/*
 * Handles both /unban and /unbanip, choosing the mode from the label used and the permission from
 * that mode. By name it resolves the player, lifts a UUID ban and, if none was removed, tries the
 * player's recorded IP. The IP form passes the raw argument straight to the ban manager.
 */
package net.altelor.bukkit.command;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UnbanCommand extends BaseCommand {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The mode follows the label, so the label unbanip in any letter case selects IP removal.
        boolean ipUnban = label.equalsIgnoreCase("unbanip");
        String permission = ipUnban ? "altelor.unban.ip" : "altelor.unban";
        if (noPermission(sender, permission)) return true;

        if (args.length < 1) {
            // In IP mode the usage reads /unbanip <player|ip>.
            send(sender, msg().format("error.usage", "usage", "/" + label + " <player" + (ipUnban ? "|ip" : "") + ">"));
            return true;
        }

        UUID operatorUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : null;

        if (ipUnban) {
            boolean removed = core().getBanManager().unbanIP(args[0], sender.getName(), operatorUUID);
            if (!removed) {
                send(sender, msg().format("ban.not-banned", "player", args[0]));
            } else {
                send(sender, msg().format("ban.unbanned", "player", args[0]));
            }
        } else {
            ResolvedPlayer target = resolvePlayer(sender, args[0]);
            if (target == null) return true;

            // The IP fallback runs only when the UUID unban removed nothing, so a player with both
            // bans loses only the UUID one per call.
            boolean removed = core().getBanManager().unban(target.uuid, sender.getName(), operatorUUID, null);
            if (!removed && target.ip != null) {
                removed = core().getBanManager().unbanIP(target.ip, sender.getName(), operatorUUID);
            }
            if (!removed) {
                send(sender, msg().format("ban.not-banned", "player", target.name));
            } else {
                send(sender, msg().format("ban.unbanned", "player", target.name));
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
