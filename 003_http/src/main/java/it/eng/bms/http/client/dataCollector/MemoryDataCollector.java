package it.eng.bms.http.client.dataCollector;

import it.eng.bms.lang.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Classe che rappresenta un dataCollector in memoria.
 *
 */
public class MemoryDataCollector extends DataCollector {

    /**
     * Used only when the buffer is first created. Changing it later has no effect on a buffer that
     * already exists.
     */
    private int initialBufferSize;
    private ByteArrayOutputStream memoryBuffer;

    /**
     * Costruttore di default.
     */
    public MemoryDataCollector() {
        // 64 bytes is only the starting capacity. ByteArrayOutputStream grows as needed.
        this(64);
    }

    /**
     * Costruttore specificando una dimensione iniziale del buffer.
     *
     * @param initialBufferSize dimensione iniziale del buffer
     */
    public MemoryDataCollector(int initialBufferSize) {
        this.initialBufferSize = initialBufferSize;
    }

    /**
     * Costruttore specificando un buffer di bytes.
     *
     * @param bytes buffer di bytes da utilizzare come dataCollector
     */
    public MemoryDataCollector(byte[] bytes) throws IOException {
        // The buffer starts at exactly the array length, so copying it never has to grow. For
        // example, 1000 bytes give a capacity of 1000. A null array fails here.
        this(bytes.length);
        appendBytes(bytes);
    }

    /**
     * Ritorna una rappresentazione in forma di stinga dell'oggetto incapsulato
     * dal data collector.
     *
     * @return una stringa che rappresenta il data collector
     */
    public String toString() {
        return this.getClass().getSimpleName() + "["
                + "initialBufferSize=" + initialBufferSize
                + " size=" + (memoryBuffer == null ? 0 : memoryBuffer.size())
                + " bytes=" + (memoryBuffer == null ? "" : memoryBuffer.toString())
                + "]";
    }

    /**
     * Scrive i dati memorizzati nell'oggetto <code>OutputStream</code> passato
     * come argomento.
     *
     * @param os destinazione scriviuntura dei dati del data collector
     */
    public void writeBytes(OutputStream os) throws IOException {
        checkMemoryBuffer();
        // toByteArray copies the whole content into a new array before the write.
        byte[] bytes = memoryBuffer.toByteArray();
        if (logger.isDebugEnabled())
            logger.debug("MemoryDataCollector.writeBytes [" + getSize()
                    + "]: " + StringUtil.toHexString(bytes));
        os.write(bytes);
    }

    /**
     * Ritorna il numero di bytes rappresentato dal data collector.
     *
     * @return dimensione in bytes del data collector
     */
    public long getSize() {
        if (memoryBuffer == null)
            return 0;
        else
            return memoryBuffer.size();
    }

    /**
     * @see DataCollector#appendBytes(InputStream)
     */
    public void appendBytes(InputStream is) throws IOException {
        checkMemoryBuffer();
        byte[] buffer = new byte[getBufferSize()];
        int bytes = 0;
        // Stops when a read returns 0 as well as at end of stream.
        while ((bytes = is.read(buffer)) > 0) {
            memoryBuffer.write(buffer, 0, bytes);
        }
    }

    /**
     * @see DataCollector#appendByte(int)
     */
    public void appendByte(int byte_) throws IOException {
        checkMemoryBuffer();
        memoryBuffer.write(byte_);
    }

    /**
     * @see DataCollector#appendBytes(byte[])
     */
    public void appendBytes(byte[] bytes) throws IOException {
        checkMemoryBuffer();
        memoryBuffer.write(bytes);
    }

    /**
     * Restituisce un <code>InputStream</code> dove possono
     * essere letti i bytes che compongono il data collector corrente.
     *
     * @return insieme dei bytes rappresentati dall'oggeto concreto di tipo
     *         data collector
     */
    public InputStream getInputStream() throws IOException {
        checkMemoryBuffer();
        // The stream reads a copy of the current content. Bytes appended later do not show up in
        // it.
        return new ByteArrayInputStream(memoryBuffer.toByteArray());
    }

    /**
     * Ritorna un array di bytes contenente l'insieme dei dati rappresentati
     * dall'oggetto data collector corrente.
     *
     * @return un array contenente i dati del data collector
     */
    public byte[] getBytes() throws IOException {
        checkMemoryBuffer();
        return this.memoryBuffer.toByteArray();
    }

    /**
     * Creates the buffer lazily, so a collector that is never used allocates nothing. After
     * cleanup, the next call starts over with an empty buffer.
     */
    private void checkMemoryBuffer() {
        if (memoryBuffer == null)
            memoryBuffer = new ByteArrayOutputStream(initialBufferSize);
    }

    /**
     * Operazioni di pulizia da eseguire quando il data collect ro raggiunge la sua fine
     * e deve essere liberato.
     */
    public void cleanup() {
        if (logger.isDebugEnabled())
            logger.debug("cleanup()");
        try {
            // If nothing was ever written, memoryBuffer is null. The exception this raises is
            // caught here, so cleanup never throws.
            memoryBuffer.close();
        }
        catch (Throwable t) {
        }
        memoryBuffer = null;
    }

    /**
     * @return Returns the initialBufferSize.
     */
    public int getInitialBufferSize() {
        return initialBufferSize;
    }

    /**
     * @param initialBufferSize The initialBufferSize to set.
     */
    public void setInitialBufferSize(int initialBufferSize) {
        this.initialBufferSize = initialBufferSize;
    }

}
