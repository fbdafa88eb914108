/*
 * Lists the players that share a resolved target's IP. The IP comes from resolvePlayer, the player
 * manager's getAlts returns the FluxPlayers for it, and each is printed with its name and
 * last-seen date under a header. The IP itself is shown only to senders with altelor.seeip, while
 * the names reach anyone allowed to run the command.
 */
package net.altelor.bukkit.command;

import java.util.Collections;
import java.util.List;

import net.altelor.core.model.FluxPlayer;
import net.altelor.core.util.TimeUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * /dupeip <jugador> — muestra jugadores con la misma IP.
 */
public class DupeIPCommand extends BaseCommand {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (noPermission(sender, "altelor.dupeip")) return true;

        if (args.length < 1) {
            send(sender, msg().format("error.usage", "usage", "/dupeip <player>"));
            return true;
        }

        ResolvedPlayer target = resolvePlayer(sender, args[0]);
        if (target == null) return true;

        // With no known IP there is nothing to match, so the "none" message is sent and no lookup
        // is made.
        if (target.ip == null) {
            send(sender, msg().format("alts.none", "player", target.name));
            return true;
        }

        List<FluxPlayer> dupes = core().getPlayerManager().getAlts(target.ip);
        send(sender, msg().format("alts.header", "player", target.name));

        if (sender.hasPermission("altelor.seeip")) {
            send(sender, msg().format("alts.shared-ip", "ip", target.ip));
        }

        // An empty list leaves only the header, plus the IP line for altelor.seeip holders.
        for (FluxPlayer p : dupes) {
            send(sender, msg().format("alts.entry",
                    "name", p.getName(),
                    "date", TimeUtil.formatDate(p.getLastSeen())));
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
