package it.eng.bms.http.client.header;

import it.eng.bms.http.client.HttpHeader;

/**
 * <p>
 * Questa è la classe più comune di adattamento del tipo <code>HttpHeader</code>:
 * è una classe generale in quanto il metodo <code>populate()</code> si limita a
 * impostare il valore dell'header senza fare alcuna operazione di parsing (quindi
 * senza estrarre eventuali parametri).
 * <br>
 * Di conseguenza, chi usa questa classe deve essere consapevole del fatto di dover
 * interpretare il valore dell'header in modo appopriato (se necessario).
 * </p>
 *
 */
public class GenericHeader extends HttpHeader {

    /**
     * Costruttore di default.
     *
     * @param name  nome dell'header
     * @param value valore dell'header
     */
    public GenericHeader(String name, String value) {
        super(name, value);
    }

    /**
     * Crea un GenericHeader dalla relativa linea di intestazione.
     *
     * @param headerLine linea di headaer
     * @return new header di tipo <code>GenericHeader</code> (derivato da <code>HttpHeader</code>)
     */
    public static GenericHeader parseHeaderLine(String headerLine) {
        // Splits a complete header line into its name and value, using the helpers from
        // HttpHeader.
        return new GenericHeader(getHeaderName(headerLine),
                getHeaderValue(headerLine));
    }

    /**
     * Popola l'header.
     *
     * @param headerLine valore da impostare come valore dell'header
     */
    public void populate(String headerLine) {
        // Takes the text as the raw value, with no parsing, so no parameters are taken from it.
        setHeaderValue(headerLine);
    }

}
