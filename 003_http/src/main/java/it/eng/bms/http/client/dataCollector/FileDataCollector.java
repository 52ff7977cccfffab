package it.eng.bms.http.client.dataCollector;

import it.eng.bms.lang.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Classe che mette a disposizione un file su disco.
 *
 */
public class FileDataCollector extends DataCollector {

    /**
     * The file is opened for writing only on the first append. Reading through getInputStream or
     * getBytes closes it again.
     */
    private File file;
    /**
     * Starts from the length of a file that already exists, then grows with each append.
     * writeBytes and getBytes never change it.
     */
    private long size;
    private FileOutputStream currentOutputStream;

    /**
     * Costruttore vuoto necessario per la classe <code>DiskDataCollector</code>.
     */
    protected FileDataCollector() {
    }

    /**
     * Costruttore di default.
     *
     * @param file il file da utilizzare come dataCollector
     */
    public FileDataCollector(File file) {
        setFile(file);
    }

    /**
     * Ritorna una rappresentazione in forma di stinga dell'oggetto incapsulato
     * dal data collector.
     *
     * @return una stringa che rappresenta il data collector
     */
    public String toString() {
        return this.getClass().getSimpleName() + "["
                + "]";
    }

    /**
     * Scrive i dati memorizzati nell'oggetto <code>OutputStream</code> passato
     * come argomento.
     *
     * @param os destinazione scriviuntura dei dati del data collector
     * @throws IOException in caso di problemi di I/O
     */
    public void writeBytes(OutputStream os) throws IOException {
        InputStream is = null;
        try {
            is = getInputStream();
            // The file is copied in chunks of getBufferSize bytes, so the whole content is never
            // held in memory at once.
            byte[] buffer = new byte[getBufferSize()];
            int readed = 0;
            while ((readed = is.read(buffer)) > -1) {
                // A read that returns zero bytes writes nothing and the loop reads again. Only -1
                // ends the copy.
                if (readed > 0) {
                    // The hex dump of each chunk is built only when debug logging is on, because
                    // building it costs time.
                    if (logger.isDebugEnabled())
                        logger.debug("FileDataCollector.writeBytes [" + readed
                                + "]: " + StringUtil.toHexString(buffer, 0, readed));
                    os.write(buffer, 0, readed);
                }
            }
        }
        finally {
            try {
                // If getInputStream threw, "is" is still null. The exception this raises is caught
                // and ignored, so the first error is the one that reaches the caller.
                is.close();
            }
            catch (Throwable t) {
                // non fa niente
            }
        }
    }

    /**
     * Ritorna il numero di bytes rappresentato dal data collector.
     *
     * @return dimensione in bytes del data collector
     */
    public long getSize() {
        return size;
    }

    /**
     * @see DataCollector#appendBytes(InputStream)
     */
    public void appendBytes(InputStream is) throws IOException {
        checkCurrentOutputStream();
        byte[] buffer = new byte[getBufferSize()];
        int bytes = 0;
        // This loop stops when a read returns 0 as well as -1, unlike writeBytes.
        while ((bytes = is.read(buffer)) > 0) {
            currentOutputStream.write(buffer, 0, bytes);
            size += bytes;
        }
    }

    /**
     * @see DataCollector#appendByte(int)
     */
    public void appendByte(int byte_) throws IOException {
        checkCurrentOutputStream();
        currentOutputStream.write(byte_);
        size++;
    }

    /**
     * @see DataCollector#appendBytes(byte[])
     */
    public void appendBytes(byte[] bytes) throws IOException {
        checkCurrentOutputStream();
        currentOutputStream.write(bytes);
        size += bytes.length;
    }

    /**
     * Restituisce un <code>InputStream</code> dove possono
     * essere letti i bytes che compongono il data collector corrente.
     *
     * @return insieme dei bytes rappresentati dall'oggeto concreto di tipo
     *         data collector
     */
    public InputStream getInputStream() throws IOException {
        // Closing the output stream flushes the bytes appended so far, so the reader sees them. A
        // later append opens the file again in append mode.
        if (currentOutputStream != null) {
            currentOutputStream.close();
            currentOutputStream = null;
        }
        return new FileInputStream(file);
    }

    /**
     * Ritorna un array di bytes contenente l'insieme dei dati rappresentati
     * dall'oggetto data collector corrente.
     *
     * @return un array contenente i dati del data collector
     */
    public byte[] getBytes() throws IOException {
        if (currentOutputStream != null) {
            currentOutputStream.close();
            currentOutputStream = null;
        }
        FileInputStream fis = null;
        try {
            byte[] data = null;
            // A file that was never written may not exist. In that case an empty array is returned
            // instead of an error.
            if (file.exists()) {
                fis = new FileInputStream(file);
                data = new byte[fis.available()];
                fis.read(data);
            }
            else
                data = new byte[0];
            return data;
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Operazioni di pulizia da eseguire quando il data collect ro raggiunge la sua fine
     * e deve essere liberato.
     */
    public void cleanup() {
        if (logger.isDebugEnabled())
            logger.debug("cleanup()");
        if (currentOutputStream != null)
            try {
                currentOutputStream.close();
            }
            catch (Throwable t) {
            }
    }

    protected void checkCurrentOutputStream() throws IOException {
        if (currentOutputStream == null)
            currentOutputStream = new FileOutputStream(file, true);
    }

    protected void setFile(File file) {
        this.file = file;
        // A directory or a missing path counts as size 0.
        this.size = (file.isFile() ? file.length() : 0);
    }

    public File getFile() {
        return file;
    }

}
