/*
 * Shows one page of a player's punishment history. The total count and general.page-size (default
 * 10) give the page count, and the optional page argument is clamped into range. getHistory then
 * fetches that zero-based page, and each entry is printed with its type, stripped reason and
 * operator, date and id.
 */
package net.altelor.bukkit.command;

import java.util.Collections;
import java.util.List;

import net.altelor.core.model.Punishment;
import net.altelor.core.util.ColorUtil;
import net.altelor.core.util.TimeUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * /history <jugador> [página] — historial de sanciones paginado.
 */
public class HistoryCommand extends BaseCommand {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (noPermission(sender, "altelor.history")) return true;

        if (args.length < 1) {
            send(sender, msg().format("error.usage", "usage", "/history <player> [page]"));
            return true;
        }

        ResolvedPlayer target = resolvePlayer(sender, args[0]);
        if (target == null) return true;

        int total = core().getPlayerManager().countHistory(target.uuid);
        int perPage = core().getConfigManager().getInt("general.page-size", 10);
        // There is at least one page even with no history. For example, 25 entries at 10 per page
        // gives ceil(2.5) = 3 pages, and 0 entries gives 1.
        int totalPages = Math.max(1, (int) Math.ceil((double) total / perPage));

        int page = 0;
        if (args.length > 1) {
            try {
                // The argument is one-based and clamped. With 3 pages, "7" becomes index 2 (shown
                // as page 3), "0" or "-4" becomes index 0, and a non-number leaves page 0.
                page = Math.max(0, Math.min(Integer.parseInt(args[1]) - 1, totalPages - 1));
            } catch (NumberFormatException ignored) {}
        }

        List<Punishment> history = core().getPlayerManager().getHistory(target.uuid, page);

        send(sender, msg().format("history.header",
                "player", target.name,
                "page", String.valueOf(page + 1),
                "pages", String.valueOf(totalPages)));

        // The header is sent before this check, so an empty page still shows the page numbers
        // above the no-history line.
        if (history.isEmpty()) {
            send(sender, msg().format("history.no-history", "player", target.name));
            return true;
        }

        for (Punishment p : history) {
            send(sender, msg().format("history.entry",
                    "type", p.getType().name(),
                    "reason", ColorUtil.strip(p.getReason() != null ? p.getReason() : ""),
                    "operator", ColorUtil.strip(p.getOperator() != null ? p.getOperator() : ""),
                    "date", TimeUtil.formatDate(p.getCreatedAt()),
                    "id", String.valueOf(p.getId())));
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
