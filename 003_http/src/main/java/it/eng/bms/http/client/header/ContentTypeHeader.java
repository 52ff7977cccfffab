package it.eng.bms.http.client.header;

import it.eng.bms.http.client.HttpHeader;

/**
 * A Content-Type header whose charset and boundary fields match the parameters of the same names.
 */
public class ContentTypeHeader extends HttpHeader {

    public final static String HEADER_NAME = "Content-Type";
    public final static String HEADER_PARAM_CHARSET_NAME = "charset";
    public final static String HEADER_PARAM_BOUNDARY_NAME = "boundary";

    private String charsetName;
    private String boundaryName;

    /**
     * Costruttore di default.
     *
     * @param headerValue valore dell'header
     */
    public ContentTypeHeader(String headerValue) {
        // The shorter constructors pass null for the charset and boundary they leave out.
        this(headerValue, null, null);
    }

    /**
     * Costruttore di default.
     *
     * @param headerValue valore dell'header
     * @param charsetName codifica charset
     */
    public ContentTypeHeader(String headerValue, String charsetName) {
        this(headerValue, charsetName, null);
    }

    /**
     * Costruttore di default.
     *
     * @param headerValue valore dell'header
     * @param charsetName codifica charset
     * @param boundaryName boundary del multipart
     */
    public ContentTypeHeader(String headerValue, String charsetName, String boundaryName) {
        super(HEADER_NAME, headerValue);
        // Both setters run even when the value is null, so every instance goes through the same
        // parameter setup.
        setCharsetName(charsetName);
        setBoundaryName(boundaryName);
    }

    public String toString() {
        return this.getClass().getSimpleName() + "[" +
                "value='" + getHeaderValue() + "'" +
                " charset='" + charsetName + "'" +
                " boundary='" + boundaryName + "'" +
                "]";
    }

    /**
     * Popola l'header.
     *
     * @param headerLine valore dell'header da cui estrarre gli attributi specifici
     */
    public void populate(String headerLine) {
        // Parses the parameters first, then reads charset and boundary from them, so the fields
        // match what was parsed.
        parse(headerLine);
        this.charsetName = getParamValue(HEADER_PARAM_CHARSET_NAME);
        this.boundaryName = getParamValue(HEADER_PARAM_BOUNDARY_NAME);
    }

    /**
     * Ritorna il boundary adottato nella serie di multiparts.
     *
     * @return il boundary
     */
    public String getBoundaryName() {
        return boundaryName;
    }

    /**
     * Ritorna il nome della codifica caratteri header.
     *
     * @return il nome della codifica
     */
    public String getCharsetName() {
        return charsetName;
    }

    /**
     * Imposta il boundary adottato nella serie di multiparts.
     *
     * @param boundaryName il boundary
     */
    public void setBoundaryName(String boundaryName) {
        // The field and the parameter are always set together, so getBoundaryName and the
        // parameter stay the same.
        this.boundaryName = boundaryName;
        setParam(HEADER_PARAM_BOUNDARY_NAME, boundaryName);
    }

    /**
     * Imposta il nome della codifica caratteri header.
     *
     * @param charsetName il nome della codifica
     */
    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
        setParam(HEADER_PARAM_CHARSET_NAME, charsetName);
    }

}
