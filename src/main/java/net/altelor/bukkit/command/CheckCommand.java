/*
 * Prints a sanction summary for one player. After the permission and argument checks,
 * resolvePlayer turns the name into a ResolvedPlayer, and a null result ends the command. The
 * active ban, the active mute, the active warning count and, for senders with altelor.seeip, the
 * stored IP are then each sent as separate lines. The ban and mute lines take their id,
 * colour-stripped reason and formatted expiry from the record.
 */
package net.altelor.bukkit.command;

import java.util.Collections;
import java.util.List;

import net.altelor.core.model.Ban;
import net.altelor.core.model.Mute;
import net.altelor.core.util.ColorUtil;
import net.altelor.core.util.TimeUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * /check <jugador> — muestra resumen de sanciones de un jugador.
 */
public class CheckCommand extends BaseCommand {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (noPermission(sender, "altelor.check")) return true;

        if (args.length < 1) {
            send(sender, msg().format("error.usage", "usage", "/check <player>"));
            return true;
        }

        // A null target ends the command here, with no further message from this method.
        ResolvedPlayer target = resolvePlayer(sender, args[0]);
        if (target == null) return true;

        send(sender, msg().format("check.header", "player", target.name));

        // Ban activo
        Ban ban = core().getBanManager().getActiveBan(target.uuid);
        if (ban != null) {
            // A null reason becomes an empty string before ColorUtil.strip, so the placeholder is
            // always filled; the mute line below does the same.
            send(sender, msg().format("check.banned",
                    "id", String.valueOf(ban.getId()),
                    "reason", ColorUtil.strip(ban.getReason() != null ? ban.getReason() : ""),
                    "expires", TimeUtil.formatExpiry(ban.getExpiresAt())));
        } else {
            send(sender, msg().get("check.not-banned"));
        }

        // Mute activo
        Mute mute = core().getMuteManager().getActiveMute(target.uuid);
        if (mute != null) {
            send(sender, msg().format("check.muted",
                    "id", String.valueOf(mute.getId()),
                    "reason", ColorUtil.strip(mute.getReason() != null ? mute.getReason() : ""),
                    "expires", TimeUtil.formatExpiry(mute.getExpiresAt())));
        } else {
            send(sender, msg().get("check.not-muted"));
        }

        // Warnings activos
        int warnCount = core().getWarnManager().countActiveWarnings(target.uuid);
        // Only the number of active warnings is shown, not the warnings themselves.
        send(sender, msg().format("check.warnings", "count", String.valueOf(warnCount)));

        // IP
        if (sender.hasPermission("altelor.seeip") && target.ip != null) {
            // Sent only when the sender holds altelor.seeip and an IP is known for the target;
            // otherwise the line is left out without notice.
            send(sender, msg().format("check.ip", "ip", target.ip));
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument completes, using online player names filtered by the typed
        // prefix.
        if (args.length == 1) {
            return filterTabComplete(onlinePlayerNames(), args[0]);
        }
        return Collections.emptyList();
    }
}
