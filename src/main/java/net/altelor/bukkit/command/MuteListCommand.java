/*
 * Pages through the active mutes. The active-mute count and general.page-size give the page count,
 * and an optional one-based page argument picks a zero-based page. Each Mute on that page is
 * printed with its player, stripped operator and reason, formatted duration and id, under a header
 * that also shows the total.
 */
package net.altelor.bukkit.command;

import java.util.Collections;
import java.util.List;

import net.altelor.core.model.Mute;
import net.altelor.core.util.ColorUtil;
import net.altelor.core.util.TimeUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * /mutelist [página] — muteos activos paginados.
 */
public class MuteListCommand extends BaseCommand {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (noPermission(sender, "altelor.mutelist")) return true;

        int total = core().getMuteManager().countActiveMutes();
        int perPage = core().getConfigManager().getInt("general.page-size", 10);
        // Never less than 1, so the clamp below cannot go to -1. 0 mutes gives 1 page, and 21
        // mutes at 10 per page gives 3.
        int pages = Math.max(1, (int) Math.ceil((double) total / perPage));

        int page = 0;
        if (args.length > 0) {
            try {
                // With 3 pages, "5" becomes index 2 and "0" becomes index 0; a non-number keeps
                // the first page.
                page = Math.min(Math.max(0, Integer.parseInt(args[0]) - 1), pages - 1);
            } catch (NumberFormatException ignored) {}
        }

        List<Mute> mutes = core().getMuteManager().getActiveMutes(page);

        // An empty page sends only the empty message, without the header.
        if (mutes.isEmpty()) {
            send(sender, msg().get("mutelist.empty"));
            return true;
        }

        send(sender, msg().format("mutelist.header",
                "page", String.valueOf(page + 1),
                "pages", String.valueOf(pages),
                "count", String.valueOf(total)));

        for (Mute mute : mutes) {
            send(sender, msg().format("mutelist.entry",
                    "player",   mute.getPlayerName() != null ? mute.getPlayerName() : "",
                    "operator", ColorUtil.strip(mute.getOperator()),
                    "reason",   ColorUtil.strip(mute.getReason()),
                    "duration", TimeUtil.formatDuration(mute.getDuration()),
                    "id",       String.valueOf(mute.getId())));
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // No completion is offered for the page argument.
        return Collections.emptyList();
    }
}
