/* Stand-in for a connected player of the stand-in server (see StandInServer). */
package net.altelor.host;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

public class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();

    StandInPlayer(StandInServer server, String name, UUID uuid, InetSocketAddress address) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
    }

    /** Gives the player these permissions; a player starts with none. */
    public void grant(String... perms) { Collections.addAll(permissions, perms); }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public String getName() { return name; }
    @Override public InetSocketAddress getAddress() { return address; }
    /**
     * Only granted strings count; Bukkit also applies op status and permission defaults.
     */
    @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }
    @Override public void sendMessage(String message) { server.show(name, message); }
    @Override public void kickPlayer(String message) { server.kick(this, message); }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        // Each call appends, where Bukkit replaces the owning plugin's earlier value for the key.
        metadata.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    @Override public boolean hasMetadata(String key) { return metadata.containsKey(key); }
    @Override public List<MetadataValue> getMetadata(String key) { return metadata.getOrDefault(key, List.of()); }
}
