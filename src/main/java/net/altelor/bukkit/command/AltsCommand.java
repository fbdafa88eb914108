/*
 * Handles /alts by resolving the target through BaseCommand.resolvePlayer and listing the other
 * accounts the player manager has stored for the target's IP, each with its last-seen date. The
 * target itself is skipped, and a target without a known IP or with no other accounts gets the
 * alts.none message.
 */
package net.altelor.bukkit.command;

import java.util.Collections;
import java.util.List;

import net.altelor.core.model.FluxPlayer;
import net.altelor.core.util.TimeUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/** /alts <player> */
public class AltsCommand extends BaseCommand {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (noPermission(sender, "altelor.alts")) return true;
        if (args.length < 1) {
            send(sender, msg().format("error.usage", "usage", "/alts <player>"));
            return true;
        }

        ResolvedPlayer target = resolvePlayer(sender, args[0]);
        if (target == null) return true;
        // An offline player record may carry no IP, and without one there is nothing to look up.
        if (target.ip == null) {
            send(sender, msg().format("alts.none", "player", target.name));
            return true;
        }

        // The lookup is by IP alone, so the returned list can contain the target; a list holding
        // only the target is treated the same as an empty one.
        List<FluxPlayer> alts = core().getPlayerManager().getAlts(target.ip);
        // Exclude target itself
        if (alts.isEmpty() || (alts.size() == 1 && alts.get(0).getUUID().equals(target.uuid))) {
            send(sender, msg().format("alts.none", "player", target.name));
            return true;
        }

        send(sender, msg().format("alts.header", "player", target.name));
        for (FluxPlayer alt : alts) {
            // Skips the target, which the IP lookup above can return along with the real alts.
            if (alt.getUUID().equals(target.uuid)) continue;
            send(sender, msg().format("alts.entry",
                    "name", alt.getName(),
                    "date", TimeUtil.formatDate(alt.getLastSeen())));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument, the player name, is completed.
        if (args.length == 1) return filterTabComplete(onlinePlayerNames(), args[0]);
        return Collections.emptyList();
    }
}
