/*
 * A Punishment whose getType is KICK; the private constructor leaves its Builder, with the
 * inherited setters, as the only way to create one.
 */
package net.altelor.core.model;

public class Kick extends Punishment {

    private Kick(Builder b) { super(b); }

    @Override
    public PunishmentType getType() { return PunishmentType.KICK; }

    public static Builder builder() { return new Builder(); }

    public static class Builder extends Punishment.Builder<Builder> {
        @Override
        public Kick build() { return new Kick(this); }
    }
}
