/*
 * Holds one player's appeal against a punishment, linked by punishment type and id, together with
 * its review outcome. Fields fixed at creation are final, while status, handler, response and
 * handledAt change only through resolve. Appeals can only be created through Builder, which starts
 * each one as PENDING with createdAt set to the moment the builder was created.
 */
package net.altelor.core.model;

import java.util.UUID;

public class Appeal {

    /**
     * PENDING is the builder default, and resolve can set any of the three values.
     */
    public enum Status { PENDING, APPROVED, DENIED }

    private final int    id;
    private final PunishmentType punishmentType;
    private final int    punishmentId;
    private final UUID   playerUUID;
    private final String playerName;
    private final String reason;
    private final String token;
    private final long   createdAt;
    private Status  status;
    private String  handledBy;
    private UUID    handledByUUID;
    private String  response;
    /**
     * Defaults to 0 from the builder unless set there; resolve overwrites it with the current
     * time.
     */
    private long    handledAt;

    private Appeal(Builder b) {
        this.id = b.id; this.punishmentType = b.punishmentType;
        this.punishmentId = b.punishmentId; this.playerUUID = b.playerUUID;
        this.playerName = b.playerName; this.reason = b.reason;
        this.token = b.token; this.createdAt = b.createdAt;
        this.status = b.status; this.handledBy = b.handledBy;
        this.handledByUUID = b.handledByUUID; this.response = b.response;
        this.handledAt = b.handledAt;
    }

    public int getId()                  { return id; }
    public PunishmentType getPunishmentType() { return punishmentType; }
    public int getPunishmentId()        { return punishmentId; }
    public UUID getPlayerUUID()         { return playerUUID; }
    public String getPlayerName()       { return playerName; }
    public String getReason()           { return reason; }
    public String getToken()            { return token; }
    public long getCreatedAt()          { return createdAt; }
    public Status getStatus()           { return status; }
    public String getHandledBy()        { return handledBy; }
    public UUID getHandledByUUID()      { return handledByUUID; }
    public String getResponse()         { return response; }
    public long getHandledAt()          { return handledAt; }

    /**
     * These read the mutable status, so their answers change after resolve.
     */
    public boolean isPending()   { return status == Status.PENDING; }
    public boolean isApproved()  { return status == Status.APPROVED; }
    public boolean isDenied()    { return status == Status.DENIED; }

    /**
     * Records a decision in place and stamps handledAt with the current time. The current status
     * is not checked, so a second call replaces the earlier decision, handler and time.
     */
    public void resolve(Status status, String handledBy, UUID handledByUUID, String response) {
        this.status = status;
        this.handledBy = handledBy;
        this.handledByUUID = handledByUUID;
        this.response = response;
        this.handledAt = System.currentTimeMillis();
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private int    id;
        private PunishmentType punishmentType;
        private int    punishmentId;
        private UUID   playerUUID;
        private String playerName;
        private String reason;
        private String token;
        /**
         * Evaluated when the builder is created, not when build runs, so a builder kept for a
         * while stamps its own creation time unless createdAt is set.
         */
        private long   createdAt = System.currentTimeMillis();
        /**
         * New appeals start pending; setting status builds one that is already handled.
         */
        private Status status    = Status.PENDING;
        private String handledBy;
        private UUID   handledByUUID;
        private String response;
        private long   handledAt;

        public Builder id(int id)                         { this.id = id; return this; }
        public Builder punishmentType(PunishmentType t)   { this.punishmentType = t; return this; }
        public Builder punishmentId(int pid)              { this.punishmentId = pid; return this; }
        public Builder playerUUID(UUID uuid)              { this.playerUUID = uuid; return this; }
        public Builder playerName(String name)            { this.playerName = name; return this; }
        public Builder reason(String reason)              { this.reason = reason; return this; }
        public Builder token(String token)                { this.token = token; return this; }
        public Builder createdAt(long ts)                 { this.createdAt = ts; return this; }
        public Builder status(Status s)                   { this.status = s; return this; }
        public Builder handledBy(String by)               { this.handledBy = by; return this; }
        public Builder handledByUUID(UUID uuid)           { this.handledByUUID = uuid; return this; }
        public Builder response(String r)                 { this.response = r; return this; }
        public Builder handledAt(long ts)                 { this.handledAt = ts; return this; }

        /**
         * Copies the fields exactly as set: unset references stay null and unset ints stay 0.
         */
        public Appeal build() { return new Appeal(this); }
    }
}
