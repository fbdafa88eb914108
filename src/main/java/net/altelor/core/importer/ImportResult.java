/*
 * Collects counters and a newline-separated message log for one import run; importers add to it
 * row by row and ImportManager formats it afterward.
 */
package net.altelor.core.importer;

/** Summary of a completed import operation. */
public class ImportResult {

    private int bans     = 0;
    private int mutes    = 0;
    private int kicks    = 0;
    private int warnings = 0;
    private int players  = 0;
    private int skipped  = 0;
    private int errors   = 0;

    private final StringBuilder log = new StringBuilder();

    public void addBan()      { bans++; }
    public void addMute()     { mutes++; }
    public void addKick()     { kicks++; }
    public void addWarning()  { warnings++; }
    public void addPlayer()   { players++; }
    public void addSkipped()  { skipped++; }
    public void addError()    { errors++; }
    /**
     * Each message ends with a newline, which ImportManager trims before logging the whole text.
     */
    public void log(String msg) { log.append(msg).append('\n'); }

    public int getBans()     { return bans; }
    public int getMutes()    { return mutes; }
    public int getKicks()    { return kicks; }
    public int getWarnings() { return warnings; }
    public int getPlayers()  { return players; }
    public int getSkipped()  { return skipped; }
    public int getErrors()   { return errors; }
    public String getLog()   { return log.toString(); }

    /**
     * Counts only imported punishments; players, skipped rows and errors are left out.
     */
    public int getTotal()    { return bans + mutes + kicks + warnings; }
}
