package it.eng.bms.http.client.dataCollector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Classe base dei contenitori di dati (in memoria, su file, da InputStream) usati per il body
 * delle richieste e delle parti multipart.
 *
 */
public abstract class DataCollector {

    public static final int DEFAULT_BUFFER_SIZE = 4096;

    protected final Logger logger = Logger.getLogger(getClass());

    /**
     * Dimensione dei buffer usati per copiare i dati da e verso gli stream.
     */
    protected int getBufferSize() {
        return DEFAULT_BUFFER_SIZE;
    }

    public abstract void writeBytes(OutputStream os) throws IOException;

    public abstract long getSize();

    public abstract void appendBytes(InputStream is) throws IOException;

    public abstract void appendByte(int byte_) throws IOException;

    public abstract void appendBytes(byte[] bytes) throws IOException;

    public abstract InputStream getInputStream() throws IOException;

    public abstract byte[] getBytes() throws IOException;

    public abstract void cleanup();

}
