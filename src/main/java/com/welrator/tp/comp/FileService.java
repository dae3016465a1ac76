package com.welrator.tp.comp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * FileService provides general interface to file related activities. <br/>
 * 
 */

public interface FileService
{
    /**
     * Inizializza il servizio, se il servizio è compatibile con l'ambiente
     * restituisce true, altrimenti false, permettendo al Factory di
     * decidere correttamente quale implementare.
     */
    boolean initialize();

    /**
     * Create temporary file in default temp directory.
     * @param prefix File prefix
     * @param suffix File suffix
     */
    File createTempFile(String prefix, String suffix) throws IOException;

    /**
     * Create temporary directory by:
     *  - creating temp file in temp directory
     *  - deleting temp file
     *  - creating directory with the same name
     *  Then directory must be deleted manually.
     *  
     * @param prefix File prefix
     * @param suffix File suffix
     */
    File createTempDir(String prefix, String suffix) throws IOException;

    /** Create a unique name subdir of the given parent with prefix. 
     * @param basedir Parent directory
     * @param prefix Name prefix of the new directory
     * @return The created directory
     * @throws IOException if no directory could be created
     */
    File createUniqueDir(File basedir, String prefix) throws IOException;

    /**
     * Returns a directory for storage of work files which are explicitly
     * invisible to the user.
     * <p>The content of these files should be treated as binary chunks which can have a non
     * transparent meaning for the application.</p>
     * <p>This directory is allowed to be inside APK, so is NOT writeable! <br/>
     * Use getStorageDir() to create a user-writable directory not visible at same time to user!</p>
     * @return Work dir handle
     */
    File getWorkDir();

    /**
     * Returns a non-temporary directory to store application specific files.
     * <p>This directory is not cleaned automatically.</p>
     * @return Storage dir
     */
    File getStorageDir();

    /**
     * Returns a temporary directory to store application specific files.
     * <p>Files in this directory may be used only from a single instance of the given
     * application. There may be no multiple execution threads to access files in parallel
     * possible. There is also no synchronization on file objects. Files in this path may
     * be used like a temporary file: Create and remove file data in the proper sequence.</p>
     * <p>This directory is not guaranteed to survive a reboot of the system. Files can
     * be automatically removed by an operating system task.</p>
     * @return Cache dir
     */
    File getCacheDir();

    /**
     * Returns a config path where config files can be stored. This dir is transparent to all
     * applications and may also be used for other other purposes as well.
     * @return Config dir 
     */
    File getConfigDir();
    


    /**
     * Estrae un file ZIP nella directory specificata.
     * <p>Attenzione: il metodo ritorna al chiamante solo se l'estrazione ha
     * avuto successo. In caso contrario viene sollevata un'eccezione es. <code>IOException</code>
     * i cui motivi possono essere dettagliati nella gestione.</p>
     * 
     * @param zipfile Lo zip file da estrarre
     * @param outdir La directory nella quale estrarre i files
     * @return Ritorna true.
     * @throws IOException Nel caso qualcosa di imprevisto sia accaduto.
     */
    boolean extractZip(File zipfile, File outdir) throws IOException;

    /**
     * Estrae un file ZIP nella directory specificata.
     * <p>Attenzione: il metodo ritorna al chiamante solo se l'estrazione ha
     * avuto successo. In caso contrario viene sollevata un'eccezione es. <code>IOException</code>
     * i cui motivi possono essere dettagliati nella gestione.</p>
     * 
     * @param zipStream Stream di input che contiene i dati zip da estrarre.
     * @param outdir La directory nella quale estrarre i files
     * @return Ritorna true.
     * @throws IOException Nel caso qualcosa di imprevisto sia accaduto.
     */
    boolean extractZip(InputStream zipStream, File outdir) throws IOException;

    /**
     * This method recursively deletes all contents from the specified directory,
     * including the directory itself.
     * @param directory Directory to delete 
     * @throws IOException in case deletion is unsuccessful
     */
    void deleteDirectory(File directory) throws IOException;

    /** Recursively deletes all files and directories in a directory.
     * 
     * @param directory Directory to clean
     * @throws IOException if a file could not be deleted
     */
    void cleanDirectory(File directory) throws IOException;

    /** Make sure the file is deleted in a portable way.
     * 
     * @param file File to delete
     * @throws IOException if delete fails
     */
    void forceDelete(File file) throws IOException;


    /** Helper class to allocate and access to correct file service instance. */
    class Factory
    {
        /**
         * Created when Factory is first used, before any provider lookup, so logging must already
         * be usable at that point.
         */
        private static Logger log = Logger.getLogger(FileService.Factory.class);
        /**
         * Cached provider shared by all callers. It stays null until the first getService or
         * setService call.
         */
        private static FileService service = null;

        /**
         * Replaces the cached provider without calling initialize on it. Passing null makes the
         * next getService run the provider lookup again.
         */
        public static synchronized void setService (FileService service)
        {
            FileService.Factory.service = service;
        }
        
        
        /**
         * Returns the provider chosen on the first call and the same instance afterwards. Lookup
         * runs under the class lock, so concurrent first calls end up with one provider.
         */
        public static synchronized FileService getService()
        {
            if (service == null)
            {
                Iterator<FileService> iter;
                try
                {
                    iter = Service.providers(FileService.class);
                }
                catch (ServiceConfigurationError sce)
                {
                    // A failing provider lookup is treated as a broken installation and stops the
                    // process with status 1.
                    log.fatal("BUG! Unable get service providers: " + sce.getMessage(), sce);
                    System.exit(1);
                    // System.exit does not return normally. This return only lets the compiler see
                    // that iter is assigned on every path that reaches the loop.
                    return null;
                }
                while (iter.hasNext())
                {
                    try
                    {
                        service = iter.next();
                    }
                    catch (ServiceConfigurationError sce)
                    {
                        // A provider that fails to load is skipped, and service is reset so the
                        // failed slot is not taken for a found provider.
                        log.debug("Unable to allocate FileService. Skip!: " + sce.getMessage());
                        service = null;
                        continue;
                    }
                    // Providers are tried in lookup order, and the first whose initialize returns
                    // true is kept. When several are compatible, that order decides.
                    if (service.initialize())
                        break;
                    log.debug(service.getClass().getName() + " not compatible - Skip!");
                    service = null;
                }
                if (service == null)
                {
                    log.fatal("BUG! Unable to create FileService! No suitable providers! Check /META-INF/services/....");
                    // Without a usable provider the process stops here with status 1.
                    System.exit(1);
                }
            }
            return service;
        }
    }
}
