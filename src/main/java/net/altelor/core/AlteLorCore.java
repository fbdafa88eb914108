/*
 * Boots and tears down the plugin's shared services as a process-wide singleton. startup builds
 * the instance, and init runs in this order: it loads configuration, messages and reasons,
 * configures time formatting, opens the database, and builds the punishment and player managers.
 * It then builds the webhook manager, extracts the web files and optionally starts the web server.
 * The punishment managers are built before webhooks exist, so the webhook manager is handed to
 * them afterwards through setters. Platform code reaches the services through getInstance and the
 * accessors, can attach an EventDispatcher later, and calls reload to re-read files or shutdown to
 * stop services and clear the singleton.
 */
package net.altelor.core;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import net.altelor.core.api.BanManager;
import net.altelor.core.api.EventDispatcher;
import net.altelor.core.api.KickManager;
import net.altelor.core.api.MuteManager;
import net.altelor.core.api.PlayerManager;
import net.altelor.core.api.WarnManager;
import net.altelor.core.config.ConfigManager;
import net.altelor.core.config.MessageManager;
import net.altelor.core.config.ReasonManager;
import net.altelor.core.database.Database;
import net.altelor.core.database.DatabaseManager;
import net.altelor.core.importer.ImportManager;
import net.altelor.core.util.TimeUtil;
import net.altelor.core.web.WebFileExtractor;
import net.altelor.core.web.WebServer;
import net.altelor.core.webhook.WebhookManager;
import net.altelor.lib.slf4j.LoggerFactory;

public final class AlteLorCore {

    /**
     * Holds the running core. It is volatile so that a value written by startup or cleared by
     * shutdown is seen by other threads calling getInstance. It is null before startup and after
     * shutdown.
     */
    private static volatile AlteLorCore instance;

    private final Logger logger;

    private ConfigManager  configManager;
    private MessageManager messageManager;
    private ReasonManager  reasonManager;
    private Database database;
    private BanManager banManager;
    private MuteManager muteManager;
    private KickManager kickManager;
    private WarnManager warnManager;
    private PlayerManager playerManager;
    private WebhookManager webhookManager;
    private WebServer webServer;
    private ImportManager importManager;
    /**
     * Stays null until setEventDispatcher is called, because init never sets it, so punishments
     * run without platform events until then.
     */
    private EventDispatcher eventDispatcher;

    private AlteLorCore(Logger logger) {
        this.logger = logger;
    }

    /**
     * Returns null before startup and after shutdown, and callers such as the static API
     * dereference the result directly.
     */
    public static AlteLorCore getInstance() {
        return instance;
    }

    public static AlteLorCore startup(File dataFolder, ClassLoader resourceLoader, Logger logger) throws Exception {
        // The singleton is assigned before init runs, so getInstance already returns this object
        // while init is still filling its fields. If init throws, the field keeps the partly built
        // instance.
        instance = new AlteLorCore(logger);
        instance.init(dataFolder, resourceLoader);
        return instance;
    }

    private void init(File dataFolder, ClassLoader resourceLoader) throws Exception {
        logger.info("[AlteLor] Starting up...");

        // Config
        configManager = new ConfigManager(dataFolder, resourceLoader);
        configManager.load();

        // Messages
        messageManager = new MessageManager(dataFolder, resourceLoader);
        messageManager.load();

        // Reasons
        reasonManager = new ReasonManager(dataFolder, resourceLoader);
        reasonManager.load();

        // Date/time utility
        TimeUtil.configure(
                configManager.getString("date-format", "dd MMM yyyy HH:mm:ss"),
                configManager.getString("timezone", "UTC")
        );

        // Initialise the bundled SLF4J logger with this class's loader as the
        // context class loader, restoring the previous one afterwards.
        ClassLoader slf4jPreviousLoader = Thread.currentThread().getContextClassLoader();
        // Catching Throwable rather than Exception also swallows linkage errors such as
        // NoClassDefFoundError, so a missing or broken logging binding cannot abort init.
        try {
            Thread.currentThread().setContextClassLoader(AlteLorCore.class.getClassLoader());
            LoggerFactory.getLogger(AlteLorCore.class.getName());
        } catch (Throwable ignored) {
            // Never allow optional SLF4J setup to stop the plugin from enabling.
        } finally {
            Thread.currentThread().setContextClassLoader(slf4jPreviousLoader);
        }

        // Database
        database = DatabaseManager.create(configManager, dataFolder);

        // Managers (pass null for webhooks initially; it is created below)
        banManager  = new BanManager(database, configManager, messageManager, webhookManager);
        muteManager = new MuteManager(database, configManager, messageManager, webhookManager);
        kickManager = new KickManager(database, configManager, messageManager, webhookManager);
        // WarnManager also receives the ban, mute and kick managers, so those three must be
        // constructed before it.
        warnManager = new WarnManager(database, configManager, messageManager, webhookManager,
                banManager, muteManager, kickManager);
        // PlayerManager takes neither webhooks nor an event dispatcher, so the setter calls below
        // and in setEventDispatcher leave it out.
        playerManager = new PlayerManager(database, configManager);

        // Webhooks
        webhookManager = new WebhookManager(dataFolder, resourceLoader);
        webhookManager.load();
        // The managers captured a null webhook manager at construction. BanManager and KickManager
        // skip their fire calls while it is null, so without these calls they would send no
        // webhooks.
        banManager.setWebhookManager(webhookManager);
        muteManager.setWebhookManager(webhookManager);
        kickManager.setWebhookManager(webhookManager);
        warnManager.setWebhookManager(webhookManager);

        // Importers
        importManager = new ImportManager();

        // Web UI: extract bundled files
        WebFileExtractor.extract(dataFolder, logger, resourceLoader);

        // Web server
        if (configManager.getWebBoolean("web.enabled", true)) {
            // Only IOException is handled here. Any other exception from construction or start
            // propagates out of init and startup.
            try {
                webServer = new WebServer(configManager, messageManager, database, webhookManager, dataFolder, resourceLoader);
                webServer.start();
                logger.info("[AlteLor] Web server started on port " + configManager.getWebInt("web.port", 8080));
            } catch (IOException e) {
                logger.warning("[AlteLor] Web server failed to start (port " + configManager.getWebInt("web.port", 8080) + " in use?): " + e.getMessage());
                logger.warning("[AlteLor] Punishment commands will still work; change web.port in web.yml to fix this.");
                // Leaving the field null makes getWebServer return null and lets stop skip the
                // server.
                webServer = null;
            }
        }

        logger.info("[AlteLor] Ready.");
    }

    public static void shutdown() {
        // A second call, or a call before startup, returns without doing anything.
        if (instance == null) return;
        instance.stop();
        instance = null;
    }

    private void stop() {
        logger.info("[AlteLor] Shutting down...");
        if (importManager != null) importManager.shutdown();
        if (webhookManager != null) webhookManager.shutdown();
        if (webServer != null) webServer.stop();
        // The database is disconnected last, after the import, webhook and web server components;
        // the web server was constructed with this database.
        if (database      != null) database.disconnect();
    }

    /**
     * Re-reads config, messages, reasons and webhook definitions and reapplies the time format. It
     * does not touch the database connection or the web server, so changes to their settings need
     * a full shutdown and startup.
     */
    public void reload() throws Exception {
        configManager.reload();
        messageManager.reload();
        reasonManager.load();
        if (webhookManager != null) webhookManager.load();
        // Reapplied after the config reload so that a changed date-format or timezone takes
        // effect. The second argument of each getString is the default used when the key is
        // absent.
        TimeUtil.configure(
                configManager.getString("date-format", "dd MMM yyyy HH:mm:ss"),
                configManager.getString("timezone", "UTC")
        );
        logger.info("[AlteLor] Configuration reloaded.");
    }

    // ── Accessors ────────────────────────────────────────────────────────────

    public Logger           getLogger()          { return logger; }
    public ConfigManager    getConfigManager()   { return configManager; }
    public MessageManager   getMessageManager()  { return messageManager; }
    public ReasonManager    getReasonManager()   { return reasonManager; }
    public Database         getDatabase()        { return database; }
    public BanManager       getBanManager()      { return banManager; }
    public MuteManager      getMuteManager()     { return muteManager; }
    public KickManager      getKickManager()     { return kickManager; }
    public WarnManager      getWarnManager()     { return warnManager; }
    public PlayerManager    getPlayerManager()   { return playerManager; }
    public WebhookManager   getWebhookManager()  { return webhookManager; }
    public WebServer        getWebServer()       { return webServer; }
    public ImportManager    getImportManager()   { return importManager; }
    public EventDispatcher  getEventDispatcher() { return eventDispatcher; }
    /**
     * Stores the dispatcher and pushes it into the four punishment managers. The null checks allow
     * a call before init has created them; in that case only the field is set, and managers built
     * afterwards do not receive the dispatcher.
     */
    public void setEventDispatcher(EventDispatcher d) {
        this.eventDispatcher = d;
        if (banManager  != null) banManager.setEventDispatcher(d);
        if (muteManager != null) muteManager.setEventDispatcher(d);
        if (kickManager != null) kickManager.setEventDispatcher(d);
        if (warnManager != null) warnManager.setEventDispatcher(d);
    }
}
