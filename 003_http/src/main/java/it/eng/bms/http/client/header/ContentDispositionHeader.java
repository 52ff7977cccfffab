package it.eng.bms.http.client.header;

import it.eng.bms.http.client.HttpHeader;

/**
 * A form-data Content-Disposition header whose name and filename fields match the parameters of
 * the same names.
 */
public class ContentDispositionHeader extends HttpHeader {

    public final static String HEADER_NAME = "Content-Disposition";
    public final static String HEADER_VALUE = "form-data";
    public final static String HEADER_PARAM_NAME_NAME = "name";
    public final static String HEADER_PARAM_FILE_NAME = "filename";

    private String name;
    private String filename;

    /**
     * Costruttore di default.
     *
     * @param name nome della part nel contesto del multipart
     */
    public ContentDispositionHeader(String name) {
        this(name, null);
    }

    /**
     * Costruttore di default.
     *
     * @param name     nome della part nel contesto del multipart
     * @param filename nome del file da inviare
     */
    public ContentDispositionHeader(String name, String filename) {
        // The header value is always "form-data". The part name and file name are carried only as
        // parameters.
        super(HEADER_NAME, HEADER_VALUE);
        setName(name);
        setFilename(filename);
    }

    /**
     * Popola l'header con il valore passato.
     * Occore notare che questo metodo si attende che l'argomento rappresenti
     * il valore dell'header (senza la parte relativa al nome dell'header).
     * Dal valore vengono estratti i parametri <code>name</code> e
     * <code>filename</code>.
     *
     * @param headerValue valore dell'header
     */
    public void populate(String headerValue) {
        // Parses the parameters first, then copies name and filename from them, so the fields
        // match what was parsed.
        parse(headerValue);
        this.name = getParamValue(HEADER_PARAM_NAME_NAME);
        this.filename = getParamValue(HEADER_PARAM_FILE_NAME);
    }

    /**
     * Ritorna il nome del file da inviare
     *
     * @return nome del file
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Ritorna il nome della part nel contesto del multipart
     *
     * @return nome
     */
    public String getName() {
        return name;
    }

    /**
     * Imposta il nome del file da inviare
     *
     * @param filename nome del file
     */
    public void setFilename(String filename) {
        // The field and the parameter are always set together, so getFilename and the parameter
        // stay the same.
        this.filename = filename;
        setParam(HEADER_PARAM_FILE_NAME, filename);
    }

    /**
     * Imposta il nome della part nel contesto del multipart
     *
     * @param name nome
     */
    public void setName(String name) {
        this.name = name;
        setParam(HEADER_PARAM_NAME_NAME, name);
    }

}
