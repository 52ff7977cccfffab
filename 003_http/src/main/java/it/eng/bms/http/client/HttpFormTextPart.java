package it.eng.bms.http.client;

import it.eng.bms.http.client.dataCollector.MemoryDataCollector;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Questa classe decore un nodo part di HttpMultipartRequest di tipo form per la gestione di campi
 * testuali cioè stringhe (campi rappeonibili come text type con valore predefinito definito tramite
 * il tag di apertura). Raccoglie in un campo value locale il valore del campo.
 * </p>
 * <p>
 * Non ha alcun bisogno di scrivere content-type nel messaggio di rete.
 * </p>
 */
public class HttpFormTextPart extends HttpFormPart
{
	/**
	 * The text value is held here rather than in the data collector, which is only read back in
	 * dataCollectionCompleted.
	 */
	private String partValue;

	// ##############################################################################
	// ########################### Metodi utility generali ##########################
	// ##############################################################################

	@Override
	public String toString()
	{
		return new StringBuilder().append( getClass().getSimpleName() ).append( "[" ).append( "partName='" )
				.append( getPartName() ).append( "'" ).append( " partValue='" ).append( partValue ).append( "'" )
				.append( " headers=" ).append( dumpHeaders() ).append( "]" ).toString();

	}

	// ##############################################################################
	// ################################ Costruttori #################################
	// ##############################################################################

	/**
	 * <p>
	 * Costruisce un campo testuale del quale si conosce il nome: il valore è nullo.
	 * </p>
	 * 
	 * @param partName
	 */
	public HttpFormTextPart(String partName)
	{
		this( partName, null );
	}

	/**
	 * <p>
	 * Costruisce un campo testuale del quale si conosce il nome e il valore.
	 * </p>
	 * 
	 * @param partName
	 * @param partValue
	 */
	public HttpFormTextPart(String partName, String partValue)
	{
		// The data collector only receives parsed bytes. When sending, the value is written from
		// partValue.
		super( new MemoryDataCollector( 25 ), partName );
		this.partValue = partValue;
	}

	/**
	 * <p>
	 * Sovrascrive il metodo per il render del body della HttpRequest relativo al form-data. In
	 * questo caso rappresenta il campo testuale e verrà reso come un body normale. Viene verificato
	 * se è definito un valore per il campo: se no non si scrive nulla.
	 * </p>
	 */
	@Override
	public void renderBody(OutputStream out, String charset) throws IOException
	{
		// With a null value this method writes no bytes, so the field goes out empty.
		if ( partValue == null )
		{
			// Scrittura campo senza alcun valore
			return;
		}
		// A blank charset falls back to the platform default, so the bytes written can differ
		// between JVMs.
		if ( StringUtils.isBlank( charset ) )
		{
			// Scrittura con la codifica predefinita della piattaforma
			out.write( partValue.getBytes() );
		}
		else
		{
			// Scrittura con codifica
			out.write( partValue.getBytes( charset ) );
		}
	}

	/**
	 * <p>
	 * Ritorna il valore del campo per la gestione dei valori originari ad es. attributo VALUE per i
	 * campi di textbox, password, text area, hidden.
	 * </p>
	 * 
	 * @return
	 */
	public String getPartValue()
	{
		return partValue;
	}

	/**
	 * <p>
	 * Definisce il valore del campo.
	 * </p>
	 */
	public void setPartValue(String partValue)
	{
		this.partValue = partValue;
	}

	/**
	 * <p>
	 * Ridefinita al completamento del'acquisizione dati via parser. Viene attribuito il valore del
	 * campo tramite il dataCollector e usando la codifica definita dal parametro.
	 * </p>
	 */
	@Override
	public void dataCollectionCompleted(String charset) throws Exception
	{
		// Overwrites partValue with the collected bytes. With a blank charset they are decoded
		// with the platform default. An unknown charset throws UnsupportedEncodingException.
		if ( StringUtils.isBlank( charset ) == true )
		{
			// Acquisisce i dati non codificati
			partValue = new String( getDataCollector().getBytes() );
		}
		else
		{
			// Acquisisce dati codificati nel charset
			partValue = new String( getDataCollector().getBytes(), charset );
		}
	}

}
