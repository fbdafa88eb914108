/*
 * A Punishment whose getType is BAN; the private constructor means it is built only through its
 * Builder, which inherits every setter.
 */
package net.altelor.core.model;

public class Ban extends Punishment {

    private Ban(Builder b) { super(b); }

    @Override
    public PunishmentType getType() { return PunishmentType.BAN; }

    public static Builder builder() { return new Builder(); }

    public static class Builder extends Punishment.Builder<Builder> {
        @Override
        public Ban build() { return new Ban(this); }
    }
}
