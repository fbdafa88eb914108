/*
 * A Punishment whose getType is WARN; the private constructor leaves its Builder, with the
 * inherited setters, as the only way to create one.
 */
package net.altelor.core.model;

public class Warning extends Punishment {

    private Warning(Builder b) { super(b); }

    @Override
    public PunishmentType getType() { return PunishmentType.WARN; }

    public static Builder builder() { return new Builder(); }

    public static class Builder extends Punishment.Builder<Builder> {
        @Override
        public Warning build() { return new Warning(this); }
    }
}
