/*
 * Handles /banlist by showing one page of active bans from the core ban manager. The page count
 * comes from the active-ban total and the general.page-size setting, and the requested page is
 * clamped into range. Each entry shows the player name, or the IP for IP bans, along with the
 * operator, the reason with colour codes stripped, the duration and the ban id.
 */
package net.altelor.bukkit.command;

import java.util.Collections;
import java.util.List;

import net.altelor.core.model.Ban;
import net.altelor.core.util.ColorUtil;
import net.altelor.core.util.TimeUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/** /banlist [page] */
public class BanListCommand extends BaseCommand {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (noPermission(sender, "altelor.banlist")) return true;

        int total = core().getBanManager().countActiveBans();
        int perPage = core().getConfigManager().getInt("general.page-size", 10);
        // Rounds up and never goes below one page, e.g. 23 bans at 10 per page give 3 pages, and 0
        // bans give 1.
        int pages = Math.max(1, (int) Math.ceil((double) total / perPage));
        int page = 0;

        if (args.length > 0) {
            // The typed page is one-based and stored zero-based, clamped into range, e.g. "5" with
            // 3 pages gives index 2, and "0" or "-3" gives 0; text that is not a number leaves
            // page 0.
            try { page = Math.min(Math.max(0, Integer.parseInt(args[0]) - 1), pages - 1); }
            catch (NumberFormatException ignored) {}
        }

        // Takes the zero-based page index worked out above.
        List<Ban> bans = core().getBanManager().getActiveBans(page);
        if (bans.isEmpty()) {
            send(sender, msg().get("banlist.empty"));
            return true;
        }

        send(sender, msg().format("banlist.header",
                "page", String.valueOf(page + 1),
                "pages", String.valueOf(pages),
                "count", String.valueOf(total)));

        for (Ban ban : bans) {
            // IP bans may have no player name, so the IP is shown instead; a null operator or
            // reason becomes an empty string before colours are stripped.
            send(sender, msg().format("banlist.entry",
                    "player", ban.getPlayerName() != null ? ban.getPlayerName() : ban.getIp(),
                    "operator", ColorUtil.strip(ban.getOperator() != null ? ban.getOperator() : ""),
                    "reason", ColorUtil.strip(ban.getReason() != null ? ban.getReason() : ""),
                    "duration", TimeUtil.formatDuration(ban.getDuration()),
                    "id", String.valueOf(ban.getId())));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
