package it.eng.bms.http.client.dataCollector;

import java.io.File;
import java.io.IOException;

/**
 * DataCollector in grado di memorizzare dati da raccogliere su file.
 * <p>
 * Il file temporaneo viene creato nella directory di repository specificata
 * e viene cancellato dal metodo <code>cleanup()</code>.
 *
 */
public class DiskDataCollector extends FileDataCollector {

    /**
     * Costruttore.
     *
     * @param repositoryPath path del repository dove vengono creati i file
     *                       temporanei
     */
    public DiskDataCollector(String repositoryPath) {
        // The name joins this instance's hashCode and the current time in hex, so collectors in
        // one repository get different files. For example, hashCode 12345 and time 4096 give
        // "diskDC_12345_1000.tmp".
        setFile(new File(repositoryPath, "diskDC_" + hashCode() + "_" + Long.toHexString(System.currentTimeMillis())
                + ".tmp"));
        if (logger.isDebugEnabled())
            logger.debug("creato DiskDataCollector su file temporaneo '" + getFile() + "'");
    }

    /**
     * Ritorna una rappresentazione in forma di stinga dell'oggetto incapsulato
     * dal data collector.
     *
     * @return una stringa che rappresenta il data collector
     */
    public String toString() {
        // Shows the file path and the running byte count, not the file's contents.
        return this.getClass().getSimpleName() + "["
                + "fileTemp='" + getFile() + "'"
                + " size=" + getSize()
                + "]";
    }

    /**
     * Libera risorse e cancella il file temporaneo.
     */
    public void cleanup() {
        if (logger.isDebugEnabled())
            logger.debug("cleanup()");
        // The superclass closes the open output stream first, so the delete below works on
        // platforms that will not remove a file that is still open.
        super.cleanup();
        try {
            if (logger.isDebugEnabled())
                logger.debug("elimino il file temporaneo '" + getFile() + "'");
            // A failed delete only logs a warning, so cleanup never throws.
            if (!getFile().delete())
                throw new IOException("fileTemp.delete()==false");
        }
        catch (Throwable t) {
            logger.warn("fallita cancellazione del file temporaneo '" + getFile() + "': " + t);
        }
    }

}
