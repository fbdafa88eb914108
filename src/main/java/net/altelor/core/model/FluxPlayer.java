package net.altelor.core.model;

import java.util.UUID;

/** A player as last seen by the server: name, IP and join times in epoch ms. */
public final class FluxPlayer {

    private final UUID   uuid;
    private final String name;
    private final String ip;
    private final long   lastSeen;
    private final long   firstSeen;

    public FluxPlayer(UUID uuid, String name, String ip, long lastSeen, long firstSeen) {
        this.uuid      = uuid;
        this.name      = name;
        this.ip        = ip;
        this.lastSeen  = lastSeen;
        this.firstSeen = firstSeen;
    }

    public UUID getUUID()       { return uuid; }
    public String getName()     { return name; }
    public String getIp()       { return ip; }
    public long getLastSeen()   { return lastSeen; }
    public long getFirstSeen()  { return firstSeen; }
}
