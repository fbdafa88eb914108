/*
 * Compares the LuckPerms weights of two players, so a caller can refuse an action when the target
 * outranks the operator. The API is fetched once, at construction. If that fails, api stays null
 * and every check answers false.
 */
package net.altelor.bukkit.hook;

import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;

import org.bukkit.entity.Player;

public class LuckPermsHook {

    private static final Logger LOG = Logger.getLogger("AlteLor");
    private LuckPerms api;

    public LuckPermsHook() {
        try {
            api = LuckPermsProvider.get();
        } catch (Exception e) {
            LOG.warning("[AlteLor] LuckPerms API not available: " + e.getMessage());
        }
    }

    /**
     * Checks if the target player has a higher LuckPerms weight than the operator.
     */
    public boolean isHigherWeight(Player target, Player operator) {
        if (api == null) return false;
        try {
            int targetWeight  = getWeight(target);
            int opWeight      = getWeight(operator);
            // The comparison is strict, so equal weights such as 100 against 100 give false.
            return targetWeight > opWeight;
        } catch (Exception e) {
            // Any API error counts as not higher, so the action is not blocked.
            return false;
        }
    }

    /**
     * Only the primary group's weight counts. A missing user, primary group, group or weight each
     * gives 0.
     */
    private int getWeight(Player player) {
        User user = api.getUserManager().getUser(player.getUniqueId());
        if (user == null) return 0;
        return user.getPrimaryGroup() != null
                ? api.getGroupManager().getGroup(user.getPrimaryGroup()) != null
                  ? api.getGroupManager().getGroup(user.getPrimaryGroup()).getWeight().orElse(0)
                  : 0
                : 0;
    }
}
