package it.eng.bms.http.client.dataCollector;

import it.eng.bms.lang.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Classe che mette a disposizione un <code>InputStream</code> come dataCollector.
 *
 */
public class InputStreamDataCollector extends DataCollector {

    /**
     * The collector shares this stream with the caller and never copies or closes it. Closing it
     * stays the caller's job.
     */
    private InputStream inputStream;

    /**
     * Costruttore di default.
     * <p>
     * L'<code>InputStream</code> fornito viene letto direttamente, senza
     * copia dei dati, per cui il data collector è leggibile una sola volta.
     *
     * @param inputStream l'InputStream utilizzato come dataCollettore
     */
    public InputStreamDataCollector(InputStream inputStream) {
        this.inputStream = inputStream;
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
        // Reading uses up the stream, so this can run only once. After it, getInputStream returns
        // the same stream at its end.
        byte[] buffer = new byte[getBufferSize()];
        int readed = 0;
        while ((readed = inputStream.read(buffer)) > -1) {
            // A read of zero bytes is skipped and the loop goes on. Only -1 ends the copy.
            if (readed > 0) {
                if (logger.isDebugEnabled())
                    logger.debug("InputStreamDataCollector.writeBytes [" + readed
                            + "]: " + StringUtil.toHexString(buffer, 0, readed));
                os.write(buffer, 0, readed);
            }
        }
    }

    /**
     * Ritorna -1 poiché la dimensione del data collector non è nota.
     *
     * @return dimensione in bytes del data collector
     */
    public long getSize() {
        // -1 means the size is unknown. The stream cannot be measured without reading it.
        return -1;
    }

    /**
     * @see DataCollector#appendBytes(InputStream)
     */
    public void appendBytes(InputStream is) throws IOException {
        // The content is fixed by the stream passed in, so none of the append methods can add to
        // it.
        throw new UnsupportedOperationException("appendBytes() non supportato dal data collector di tipo InputStreamDataCollector");
    }

    /**
     * @see DataCollector#appendByte(int)
     */
    public void appendByte(int byte_) throws IOException {
        throw new UnsupportedOperationException("appendByte() non supportato dal data collector di tipo InputStreamDataCollector");
    }

    /**
     * @see DataCollector#appendBytes(byte[])
     */
    public void appendBytes(byte[] bytes) throws IOException {
        throw new UnsupportedOperationException("appendBytes() non supportato dal data collector di tipo InputStreamDataCollector");
    }

    /**
     * Restituisce un <code>InputStream</code> dove possono
     * essere letti i bytes che compongono il data collector corrente.
     *
     * @return insieme dei bytes rappresentati dall'oggeto concreto di tipo
     * data collector
     */
    public InputStream getInputStream() throws IOException {
        // This returns the stream itself, not a copy, so reading here and calling writeBytes use
        // the same data.
        return inputStream;
    }

    /**
     * Operazione non supportata da questo data collector.
     *
     * @return mai, lancia sempre <code>UnsupportedOperationException</code>
     */
    public byte[] getBytes() throws IOException {
        throw new UnsupportedOperationException("getBytes() non supportato dal data collector di tipo InputStreamDataCollector");
    }

    /**
     * Operazioni di pulizia da eseguire quando il data collect ro raggiunge la sua fine
     * e deve essere liberato.
     */
    public void cleanup() {
    }

}
