package net.altelor.core.importer;

/**
 * Interfaz común para importadores de castigos desde sistemas externos.
 */
public interface PunishmentImporter {
    /** Nombre del sistema de origen. */
    String getSourceName();

    /**
     * Ejecuta la importación completa y retorna el resultado.
     */
    ImportResult runImport() throws Exception;
}
