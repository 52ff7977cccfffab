package it.eng.bms.http.client;

import it.eng.bms.http.client.dataCollector.DataCollector;
import it.eng.bms.http.client.header.ContentTypeHeader;

/**
 * <p>
 * Questa classe decore un nodo part di HttpMultipartRequest di tipo form e porta con se' la gestione dei dati binari a
 * cui corrsponde un campo del form stesso. L'associazione è quella tipica con i campi di upload per i form di
 * caricamento file. Il part gestisce il content-disposition oltre al content-type del body.
 * </p>
 */
public class HttpFormFilePart extends HttpFormPart
{
	private ContentTypeHeader contentTypeHeader;
	private String fileName;

	// ##############################################################################
	// ########################### Metodi utility generali ##########################
	// ##############################################################################

	@Override
	public String toString()
	{
		// A null dataCollector prints as an empty body instead of failing.
		return new StringBuilder().append( getClass().getSimpleName() ).append( "[" ).append( "partName='" )
				.append( getPartName() ).append( "'" ).append( " fileName='" ).append( fileName ).append( "'" )
				.append( " headers=" ).append( dumpHeaders() ).append( " body=" )
				.append( dataCollector == null ? "" : dataCollector.toString() ).append( "]" ).toString();

	}

	// ##############################################################################
	// ################################ Costruttori #################################
	// ##############################################################################

	/**
	 * <p>
	 * Costruttore del part form di upload. Il fileName indica quali dati saranno in upload. Il contentType e il
	 * charset, indicano come i dati sono stati in origine e l'upload they will be exactly transfered as a binary
	 * encoded.
	 * </p>
	 * 
	 * @param dataCollector
	 * @param partName
	 * @param fileName
	 * @param contentType
	 * @param charsetName
	 */
	public HttpFormFilePart(DataCollector dataCollector, String partName, String fileName, String contentType,
			String charsetName)
	{
		// The Content-Type header is built from the separate content type and charset strings.
		this( dataCollector, partName, fileName, new ContentTypeHeader( contentType, charsetName ) );
	}

	/**
	 * <p>
	 * Costruttore del part form di upload. Il fileName indica quali dati saranno in upload. Il contentType e il
	 * charset, indicano come i dati sono stati in origine e l'upload they will be exactly transfered as a binary
	 * encoded.
	 * </p>
	 * 
	 * @param dataCollector
	 * @param partName
	 * @param fileName
	 * @param header
	 */
	public HttpFormFilePart(DataCollector dataCollector, String partName, String fileName, ContentTypeHeader header)
	{
		// super creates and registers the Content-Disposition header. It must run first because
		// the filename parameter is added to that header.
		super( dataCollector, partName );
		this.fileName = fileName;
		// Sets the file name as the filename parameter of Content-Disposition, after the name
		// given by partName.
		getContentDispositionHeader().addParam( "filename", fileName );
		contentTypeHeader = header;
		// Content-Type is registered after Content-Disposition, once the filename is in place.
		addHeader( contentTypeHeader );
	}

	/**
	 * Ritorna il file name fisico del file da allegare in upload.
	 * 
	 * @return
	 */
	public String getFileName()
	{
		return fileName;
	}

	/**
	 * Returns the header given to the constructor, which is the same object put in the header map.
	 */
	@Override
	public ContentTypeHeader getContentTypeHeader()
	{
		return contentTypeHeader;
	}
}
