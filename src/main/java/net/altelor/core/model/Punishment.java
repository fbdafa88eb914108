/*
 * Shared state and time logic for bans, mutes, kicks and warnings. Core fields are final and are
 * set once from a generic Builder. Subclasses extend that Builder so chained setters return their
 * own builder type. The removal fields start empty and are filled later through setRemovedBy.
 * Times are epoch milliseconds, and expiry is createdAt + duration unless the punishment is
 * permanent.
 */
package net.altelor.core.model;

import java.util.UUID;

/**
 * Modelo base para todos los tipos de castigo.
 */
public abstract class Punishment {

    private final int    id;
    private final UUID   uuid;
    private final String playerName;
    private final String ip;
    private final String reason;
    private final String operator;       // nombre del operador
    private final UUID   operatorUUID;   // UUID del operador
    private final String server;
    private final long   createdAt;      // epoch ms
    private final long   duration;       // ms, -1 = permanente
    private final boolean silent;
    private final String template;       // plantilla usada (nullable)

    // Situacional — mutados via setRemovedBy()
    private String removedBy;
    private UUID   removedByUUID;
    private String removedReason;
    /**
     * 0 means not removed, and isActive relies on this, so setRemovedBy with a timestamp of 0
     * leaves the punishment active.
     */
    private long   removedAt;

    /**
     * The removal fields are not in the builder, so every newly built punishment starts with
     * removedAt 0, unremoved.
     */
    protected Punishment(Builder<?> b) {
        this.id            = b.id;
        this.uuid          = b.uuid;
        this.playerName    = b.playerName;
        this.ip            = b.ip;
        this.reason        = b.reason;
        this.operator      = b.operator;
        this.operatorUUID  = b.operatorUUID;
        this.server        = b.server;
        this.createdAt     = b.createdAt;
        this.duration      = b.duration;
        this.silent        = b.silent;
        this.template      = b.template;
    }

    public int getId()            { return id; }
    public UUID getUUID()         { return uuid; }
    public String getPlayerName() { return playerName; }
    public String getIp()         { return ip; }
    public String getReason()     { return reason; }
    public String getOperator()   { return operator; }
    public UUID getOperatorUUID() { return operatorUUID; }
    public String getServer()     { return server; }
    public long getCreatedAt()    { return createdAt; }
    public long getDuration()     { return duration; }
    public boolean isSilent()     { return silent; }
    public String getTemplate()   { return template; }

    public String getRemovedBy()     { return removedBy; }
    public UUID getRemovedByUUID()   { return removedByUUID; }
    public String getRemovedReason() { return removedReason; }
    public long getRemovedAt()       { return removedAt; }

    /**
     * Only exactly -1 counts as permanent. Any other negative duration gives an expiry before
     * createdAt, so isExpired is already true.
     */
    public boolean isPermanent() { return duration == -1; }

    public boolean isExpired() {
        if (isPermanent()) return false;
        // Expiry is inclusive: with createdAt 1000 and duration 500, the punishment is expired
        // from time 1500 onward.
        return System.currentTimeMillis() >= createdAt + duration;
    }

    /**
     * Un castigo está activo si: no ha sido removed (removedAt == 0) Y no ha expirado.
     */
    public boolean isActive() { return removedAt == 0L && !isExpired(); }

    /** Timestamp de expiración en epoch ms. -1 si permanente. */
    public long getExpiresAt() {
        if (isPermanent()) return -1L;
        return createdAt + duration;
    }

    public long getRemainingMs() {
        if (isPermanent()) return -1L;
        // Clamped at 0, so an expired punishment reports 0 rather than a negative value; expiry
        // 1500 checked at time 1200 gives 300.
        return Math.max(0L, getExpiresAt() - System.currentTimeMillis());
    }

    /**
     * Overwrites any earlier removal data and leaves the final fields untouched.
     */
    public void setRemovedBy(String removedBy, UUID removedByUUID, String reason, long timestamp) {
        this.removedBy     = removedBy;
        this.removedByUUID = removedByUUID;
        this.removedReason = reason;
        this.removedAt     = timestamp;
    }

    public abstract PunishmentType getType();

    // ── Builder base ──────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    public static abstract class Builder<T extends Builder<T>> {
        /**
         * T is the concrete subclass builder. Each setter casts this to T, so a chain like
         * Ban.builder().uuid(u).reason(r) keeps the Ban.Builder type and ends in a build() that
         * returns Ban. The unchecked cast relies on every subclass naming itself as T, as the four
         * shown builders do.
         */
        protected int     id;
        protected UUID    uuid;
        protected String  playerName;
        protected String  ip;
        /**
         * These defaults apply to any field left unset: this reason, CONSOLE as operator, "*" as
         * server, a permanent duration and not silent.
         */
        protected String  reason        = "No reason provided.";
        protected String  operator      = "CONSOLE";
        protected UUID    operatorUUID;
        protected String  server        = "*";
        /**
         * Taken when the builder is created, not when build runs.
         */
        protected long    createdAt     = System.currentTimeMillis();
        protected long    duration      = -1L;
        protected boolean silent        = false;
        protected String  template;

        public T id(int id)                 { this.id = id;                 return (T) this; }
        public T uuid(UUID uuid)            { this.uuid = uuid;             return (T) this; }
        public T playerName(String n)       { this.playerName = n;          return (T) this; }
        public T ip(String ip)              { this.ip = ip;                 return (T) this; }
        public T reason(String r)           { this.reason = r;              return (T) this; }
        public T operator(String o)         { this.operator = o;            return (T) this; }
        public T operatorUUID(UUID u)       { this.operatorUUID = u;        return (T) this; }
        public T server(String s)           { this.server = s;              return (T) this; }
        public T createdAt(long t)          { this.createdAt = t;           return (T) this; }
        public T duration(long d)           { this.duration = d;            return (T) this; }
        public T silent(boolean s)          { this.silent = s;              return (T) this; }
        public T template(String t)         { this.template = t;            return (T) this; }

        public abstract Punishment build();
    }
}
