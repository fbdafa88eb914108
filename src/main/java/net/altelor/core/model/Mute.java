/*
 * A Punishment whose getType is MUTE; the private constructor leaves its Builder, with the
 * inherited setters, as the only way to create one.
 */
package net.altelor.core.model;

public class Mute extends Punishment {

    private Mute(Builder b) { super(b); }

    @Override
    public PunishmentType getType() { return PunishmentType.MUTE; }

    public static Builder builder() { return new Builder(); }

    public static class Builder extends Punishment.Builder<Builder> {
        @Override
        public Mute build() { return new Mute(this); }
    }
}
