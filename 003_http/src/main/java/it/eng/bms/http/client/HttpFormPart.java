package it.eng.bms.http.client;

import it.eng.bms.http.client.dataCollector.DataCollector;
import it.eng.bms.http.client.dataCollector.MemoryDataCollector;
import it.eng.bms.http.client.header.ContentDispositionHeader;

/**
 * <p>
 * Questa classe astratta decora un nodo part di HttpMultipartRequest di tipo form. Il part che riguarda un campo e' un
 * insieme formato da contet-disposition, content-type e body dei dati associati al campo. Il part
 * fornisce le caratteristiche comuni per un campo di un form HTML. Nello specifico un nome e gli
 * headers gestiti in modo opportuno.
 * </p>
 */
public abstract class HttpFormPart extends HttpPart
{
	/**
	 * Subclasses add parameters to this header (for example filename) through
	 * getContentDispositionHeader, so it is shared and not copied.
	 */
	private ContentDispositionHeader contentDispositionHeader;
	private String partName;

	// ##############################################################################
	// ########################### Metodi utility generali ##########################
	// ##############################################################################

	@Override
	public String toString()
	{
		// A null dataCollector prints as an empty body instead of failing.
		return new StringBuilder().append( getClass().getSimpleName() ).append( "[" ).append( "partName='" )
				.append( partName ).append( "'" ).append( " headers=" ).append( dumpHeaders() ).append( " body=" )
				.append( dataCollector == null ? "" : dataCollector.toString() ).append( "]" ).toString();

	}

	// ##############################################################################
	// ################################ Costruttori #################################
	// ##############################################################################

	/**
	 * <p>
	 * Costruisce il part per l'elemento del form HTML identificato con il nome partName. I dati sono
	 * gestiti con un MemoryDataCollector cioè in memoria: per il contenuto di dimensioni maggiori
	 * cercare un altro tipo di dataCollector.
	 * </p>
	 * 
	 * @param partName nome del campo
	 */
	protected HttpFormPart(String partName)
	{
		// The whole body is kept in memory, so this constructor only suits small content.
		this( new MemoryDataCollector( 16 ), partName );
	}

	/**
	 * <p>
	 * Questo costruttore è indicato per gestire il passaggio di dati con DataCollector differenti
	 * da MemoryDataCollector, tramite un {@link DataCollector} esterno.
	 * </p>
	 * 
	 * @param dataCollector
	 * @param partName
	 */
	protected HttpFormPart(DataCollector dataCollector, String partName)
	{
		super( dataCollector );
		this.partName = partName;
		// The field name becomes the Content-Disposition value. It is registered at construction,
		// so every form part carries it before any other header.
		contentDispositionHeader = new ContentDispositionHeader( partName );
		addHeader( contentDispositionHeader );
	}

	/**
	 * Ritorna il nome del campo.
	 * 
	 * @return
	 */
	public String getPartName()
	{
		return partName;
	}

	/**
	 * Ritorna l'heder content-disposition del part.
	 * 
	 * @return
	 */
	public ContentDispositionHeader getContentDispositionHeader()
	{
		return contentDispositionHeader;
	}
}
