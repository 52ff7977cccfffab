package it.eng.bms.http.client;

import it.eng.bms.collection.InsensitiveHashtable;
import it.eng.bms.http.client.dataCollector.DataCollector;
import it.eng.bms.http.client.header.ContentTypeHeader;

import java.util.Map;

/**
 * <p>
 * Questa classe decore un nodo part di HttpMultipartRequest non di tipo form ma costruito
 * come contenitore di dati fisici. Il suo scopo principale e' quello di portare con se' il
 * contentTypeHeader per la gestione dei dati contenuti.
 * </p>
 */
public class HttpCustomPart extends HttpPart
{
	/**
	 * Kept next to the header map so the Content-Type header can be read without a lookup.
	 */
	private ContentTypeHeader contentTypeHeader;

	/**
	 * <p>
	 * Consrisce un part per un HttpMultipartRequest di tipo custom.
	 * </p>
	 * 
	 * @param dataCollector
	 * @param header
	 */
	public HttpCustomPart(DataCollector dataCollector, ContentTypeHeader header)
	{
		// Starts from an empty InsensitiveHashtable of headers. The header is then registered
		// through setContentTypeHeader so the field and the map get the same object.
		this( dataCollector, new InsensitiveHashtable() );
		setContentTypeHeader( header );
	}

	/**
	 * <p>
	 * Crea una parte con i dati provenienti da dataCollector e con headers.
	 * </p>
	 * 
	 * @param dataCollector
	 * @param headers
	 */
	public HttpCustomPart(DataCollector dataCollector, Map<String, HttpHeader> headers)
	{
		super( dataCollector, headers );
	}

	/**
	 * <p>
	 * Aggiunge i byte della stringa usando il charset definito da content-type. Se questo non
	 * e' definito viene generata una eccezione.
	 * </p>
	 */
	public void appendDataBytes( String fromString ) throws Exception
	{
		// Reads the header map, not the field, so a Content-Type passed in through the Map
		// constructor also counts. That entry must be a ContentTypeHeader or the cast fails.
		ContentTypeHeader contentType = (ContentTypeHeader) getHeader( "Content-Type" );
		if ( contentType == null )
		{
			throw new Exception("content-type non definito: impossibile determinare codifica per il testo");
		}
		String charset = contentType.getParamValue( "charset" );
		// An empty charset parameter is rejected just like a missing one.
		if ( charset == null || charset.length() == 0 )
		{
			throw new Exception("charset non definito: impossibile determinare codifica per il testo");
		}
		super.appendDataBytes( fromString, charset );
	}

	/**
	 * <p>
	 * Aggiunge/sostituisce l'header content-type.
	 * </p>
	 * 
	 * @throws Exception
	 */
	public ContentTypeHeader setContentTypeHeader( String contentType, String charset ) throws Exception
	{
		// Returns the header that was just built, which is now both the field and the map entry.
		setContentTypeHeader( new ContentTypeHeader( contentType, charset ) );
		return contentTypeHeader;
	}

	/**
	 * <p>
	 * Aggiunge/sostituisce l'header content-type.
	 * </p>
	 * 
	 * @param contentTypeHeader
	 */
	public void setContentTypeHeader( ContentTypeHeader contentTypeHeader )
	{
		this.contentTypeHeader = contentTypeHeader;
		// The field and the header map must be updated together, or getHeader and the field would
		// disagree.
		addHeader( contentTypeHeader );
	}
}
