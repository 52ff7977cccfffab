package it.eng.bms.http.client;

import it.eng.bms.collection.InsensitiveHashtable;
import it.eng.bms.http.client.header.ContentDispositionHeader;
import it.eng.bms.http.client.header.ContentTypeHeader;
import it.eng.bms.http.client.header.GenericHeader;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Questa classe rappresenta un header from HTTP/MIME. Ha un nome, un valore e uno o più parametri
 * possibili.
 * </p>
 */
public abstract class HttpHeader
{
	public static final String HEADER_CONTENT_LENGTH_NAME = "Content-Length";
	public static final String HEADER_CONTENT_ID_NAME = "Content-Id";
	public static final String HEADER_CONTENT_LOCATION_NAME = "Content-Location";
	public static final String HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";

	private String headerName;
	private String headerValue;
	/**
	 * One value per parameter name. Adding a name again replaces the earlier value.
	 */
	private Map<String, String> headerParamsMap = new InsensitiveHashtable();

	// ##############################################################################
	// ########################### Metodi utility generali ##########################
	// ##############################################################################

	@Override
	public String toString()
	{
		return new StringBuilder( "HttpHeader[" ).append( "name=" ).append( headerName ).append( " value='" )
				.append( headerValue ).append( "'" ).append( "]" ).toString();
	}

	public String toLineString()
	{
		return new StringBuilder().append( headerName ).append( ": " ).append( renderValueLine() ).toString();
	}

	// ##############################################################################
	// ################################ Costruttori #################################
	// ##############################################################################

	protected HttpHeader(String headerName, String headerValue)
	{
		// A blank name is rejected. The value may be null.
		if ( StringUtils.isBlank( headerName ) == true )
		{
			throw new IllegalArgumentException( "attributo headerName non valido: nullo o vuoto" );
		}
		this.headerName = headerName;
		// Goes through setHeaderValue so CR and LF are replaced before the value is stored.
		setHeaderValue( headerValue );
	}

	public abstract void populate(String headerValueLine);

	protected void parse(String headerValueLine)
	{
		// A blank line clears both the value and all parameters, leaving a header with a name
		// only.
		if ( StringUtils.isBlank( headerValueLine ) == true )
		{
			headerValue = null;
			headerParamsMap.clear();
			return; // Mantiene predefinito con header definito ma non popolato
		}

		char ch = 0x00;
		StringBuffer token = new StringBuffer( 64 );
		String paramName = null;
		boolean isQuoteOpened = false;

		// Normalised before the split so line breaks never reach the value or the parameters.
		headerValueLine = normalizeHeaderValue( headerValueLine );
		// Cerca la prima occorrenza del ";" per separare header value da parametri in lista:
		// colore="BIANCO";misura=2
		int pos = headerValueLine.indexOf( ";" );
		// Example: "text/plain; charset=UTF-8" gives value "text/plain" and charset=UTF-8. The
		// text before ';' is not trimmed.
		if ( pos < 0 )
		{
			headerValue = headerValueLine;
			return;
		}
		// Definisce il valore e poi Parsa i parametri:
		headerValue = headerValueLine.substring( 0, pos );
		String headerParams = headerValueLine.substring( pos + 1 ); // colore="BIANCO";misura=2

		// Walks the parameter text char by char. For a="x; y";b=2 this gives a="x; y" (';' and
		// space kept inside quotes) and b=2.
		for ( int n = 0; n < headerParams.length(); n++ )
		{
			ch = headerParams.charAt( n );
			if ( isQuoteOpened == true && ch != '"' )
			{
				token.append( ch );
			}
			else
			{
				if ( ch == ';' )
				{
					// A token without '=' before ';' is dropped. For example "flag" in "flag;b=2"
					// is lost.
					if ( paramName != null )
					{
						addParam( paramName, token.toString() );
					}
					paramName = null;
					token.setLength( 0 );
				}
				else if ( ch == '"' )
				{
					if ( isQuoteOpened == true )
					{
						if ( paramName != null )
						{
							addParam( paramName, token.toString() );
						}
						paramName = null;
						token.setLength( 0 );
						isQuoteOpened = false;
					}
					else
					{
						// An opening quote throws away any unquoted text gathered for the value so
						// far.
						isQuoteOpened = true;
						token.setLength( 0 );
					}
				}
				else if ( ch == '=' )
				{
					// An '=' with nothing before it leaves paramName unchanged.
					if ( token.length() > 0 )
					{
						paramName = token.toString();
					}
					token.setLength( 0 );
				}
				else if ( ch == ' ' )
				{
					// Non permette spazi fuori dalle virgolette
				}
				else
				{
					token.append( ch );
				}
			}
		}
		// Se alla fine dell'elenco esiste un token vuol dire che è rimasto un nome o un valore
		// sospeso
		if ( paramName != null && token.length() > 0 )
		{
			addParam( paramName, token.toString() );
		}
	}

	/**
	 * The charset is checked before anything is written. No line terminator is written here.
	 */
	public final void renderHeaderLine(OutputStream out, String charsetName) throws IOException
	{
		checkCharsetName( charsetName );
		renderHeader( out, charsetName );
		renderParams( out, charsetName );
	}

	protected void checkCharsetName(String charsetName)
	{
		if ( StringUtils.isBlank( charsetName ) == true )
		{
			throw new IllegalStateException( "charsetName non definito: impossibile determinare codifica dell'header" );
		}
	}

	protected void renderHeader(OutputStream out, String charsetName) throws IOException
	{
		out.write( new StringBuilder().append( headerName ).append( ": " ).append( StringUtils.defaultString( headerValue ) ).toString()
				.getBytes( charsetName ) );
	}

	/**
	 * Each parameter is written as "; name=value", quoted where formatValue requires it.
	 */
	protected void renderParams(OutputStream out, String charsetName) throws IOException
	{
		if ( headerParamsMap.isEmpty() == true )
		{
			return;
		}
		Map.Entry paramMapEntry = null;
		Iterator iter = headerParamsMap.entrySet().iterator();
		String value = null;
		while ( iter.hasNext() == true )
		{
			paramMapEntry = (Map.Entry) iter.next();
			value = formatValue( (String) paramMapEntry.getValue() );
			out.write( new StringBuilder().append( "; " ).append( paramMapEntry.getKey() ).append( "=" ).append( value )
					.toString().getBytes( charsetName ) );
		}
	}

	public String formatValue(String value)
	{
		// The character class holds '=', '|', ';' and space, so any of them causes quoting. For
		// example "a b" becomes "\"a b\"".
		if ( value.matches( ".*[=|;| ].*" ) )
		{
			value = new StringBuilder().append( "\"" ).append( value ).append( "\"" ).toString();
		}
		return value;
	}

	/**
	 * Same format as renderHeader plus renderParams, but as a String and with no charset check.
	 * toLineString uses it.
	 */
	public String renderValueLine()
	{
		StringBuffer sb = new StringBuffer();
		sb.append( StringUtils.defaultString( headerValue ) );
		if ( headerParamsMap.isEmpty() == false )
		{
			Map.Entry paramMapEntry = null;
			Iterator iter = headerParamsMap.entrySet().iterator();
			String value = null;
			while ( iter.hasNext() == true )
			{
				paramMapEntry = (Map.Entry) iter.next();
				value = formatValue( (String) paramMapEntry.getValue() );
				sb.append( new StringBuilder().append( "; " ).append( paramMapEntry.getKey() ).append( "=" )
						.append( value ).toString() );
			}
		}
		return sb.toString();
	}

	public String getHeaderName()
	{
		return headerName;
	}

	public String getHeaderValue()
	{
		return headerValue;
	}

	public Map<String, String> getHeaderParamsMap()
	{
		// Returns the live map, so changes made by the caller change this header.
		return headerParamsMap;
	}

	public void setHeaderValue(String headerValue)
	{
		this.headerValue = normalizeHeaderValue( headerValue );
	}

	private String normalizeHeaderValue(String headerValue)
	{
		// Rimuove i caratteri CRLF dal valore dell'header
		if ( headerValue != null )
		{
			// "\r\n" is replaced first so a pair becomes one space, not two. For example "a\r\nb"
			// becomes "a b".
			headerValue = headerValue.replaceAll( "\r\n", " " ).replaceAll( "\r", " " ).replaceAll( "\n", " " );
		}
		return headerValue;
	}

	protected void setHeaderName(String headerName)
	{
		this.headerName = headerName;
	}

	/**
	 * <p>
	 * Aggiunge un parametro allo header.
	 * </p>
	 * 
	 * @param name nome del parametro
	 * @param value valore dell'attributo
	 */
	public void addParam(String name, String value)
	{
		// Only the name is checked. The value is stored as given, and a name that is already
		// present is replaced.
		if ( StringUtils.isBlank( name ) == true )
		{
			throw new IllegalArgumentException( "nome del parametro non valido (empty)" );
		}
		headerParamsMap.put( name, value );
	}

	/**
	 * <p>
	 * Aggiunge/sostituisce un parametro allo header.
	 * </p>
	 * 
	 * @param name nome del parametro
	 * @param value valore dell'attributo
	 */
	public void setParam(String name, String value)
	{
		if ( StringUtils.isBlank( name ) == true )
		{
			throw new IllegalArgumentException( "nome del parametro non valido (empty)" );
		}
		// A blank value removes the parameter instead of storing it.
		if ( StringUtils.isBlank( value ) == true )
		{
			headerParamsMap.remove( name );
		}
		else
		{
			headerParamsMap.put( name, value );
		}
	}

	/**
	 * <p>
	 * Aggiunge/sostituisce parametri allo header.
	 * </p>
	 * 
	 * @param params parametri da aggiungere
	 */
	public void addParams(Map<String, String> params)
	{
		// Bypasses the blank-name check that addParam and setParam apply.
		headerParamsMap.putAll( params );
	}

	/**
	 * <p>
	 * Ritorna il valore del parametro di nome {@code paramName}. Se il parametro non esiste viene
	 * ritornato il valore {@code null}.
	 * </p>
	 * 
	 * @param paramName
	 * @return
	 */
	public String getParamValue(String paramName)
	{
		return headerParamsMap.get( paramName );
	}

	// ##############################################################################
	// ############################ Metodi di utilità generali ######################
	// ##############################################################################

	/**
	 * <p>
	 * Crea un HttpHeader conosciuto dalla fabbrica che rappresenta il più vicino possibile alla
	 * linea di definizione. Una linea di definizione è formalmente del tipo 'Header: value' ma può
	 * contenere valori speciali con parametri N che vengono attribuiti all'header secondo logca
	 * della classe {@link HttpHeader}. Questo metodo è stato pensato come overloading di
	 * {@link #createNearestHttpHeader(String, String)}.
	 * </p>
	 * 
	 * @param headerLine
	 * @return
	 */
	public static HttpHeader createNearestHttpHeader(String headerLine)
	{
		if ( StringUtils.isBlank( headerLine ) == true )
		{
			throw new IllegalArgumentException( "headerLine malformata: nulla o vouta" );
		}
		String headerName = getHeaderName( headerLine );
		if ( StringUtils.isBlank( headerName ) == true )
		{
			throw new IllegalArgumentException( "headerLine malformata: nome header non trovato" );
		}
		// The name must be followed by ": " with a space. "Name:value" has no name and is rejected
		// above.
		return createNearestHttpHeader( headerName, getHeaderValue( headerLine ) );
	}

	public static HttpHeader createNearestHttpHeader(String headerName, String headerValue)
	{
		if ( StringUtils.isBlank( headerName ) == true )
		{
			throw new IllegalArgumentException( "nome header nullo o vuoto non ammesso" );
		}
		HttpHeader httpHeader = createHttpHeader( headerName );
		// A blank value gives a header with no value and no parameters. populate is not called.
		if ( StringUtils.isBlank( headerValue ) == false )
		{
			httpHeader.populate( headerValue );
		}
		return httpHeader;
	}

	/**
	 * <p>
	 * Questo metodo permette di creare l'header più vicino alla specifica definita da un nome.
	 * Viene verificato il nome dell'header e, se è conosciuto, viene costruito l'oggetto name mapped
	 * altrimenti generato un HttpHeader di tipo generico.
	 * </p>
	 * 
	 * @param headerName
	 * @return
	 */
	private static HttpHeader createHttpHeader(String headerName)
	{
		// Names match ignoring case, so "content-type" also yields a ContentTypeHeader, as
		// HttpCustomPart expects when it casts.
		if ( headerName.equalsIgnoreCase( "Content-Type" ) == true )
		{
			return new ContentTypeHeader( null );
		}
		else if ( headerName.equalsIgnoreCase( "Content-Disposition" ) == true )
		{
			return new ContentDispositionHeader( null );
		}
		else
		{
			// Header generico se non è conosciuto
			return new GenericHeader( headerName, null );
		}
	}

	/**
	 * <p>
	 * Date le seguenti possibili linee di definizione ritorna soltanto il nome dell'header senza la
	 * parte relativa al value, cioè: - {@code my-header: my-header-value}, ritorna {@code my-header}<br>
	 * - {@code my-header: my-header-value; param1 = "my param value"}, ritorna ; {@code my-header} <br>
	 * </p>
	 * 
	 * @param headerLine
	 * @return
	 */
	public static String getHeaderName(String headerLine)
	{
		int pos = headerLine.indexOf( ": " );
		if ( pos < 0 )
		{
			return null;
		}
		return headerLine.substring( 0, pos );
	}

	/**
	 * <p>
	 * Date le seguenti possibili linee di definizione ritorna soltanto il valore dell'header
	 * prevedendo la definizione di eventuali parametri, cioè: - {@code my-header: my-header-value}, ritorna
	 * {@code my-header-value}<br>
	 * - {@code my-header: my-header-value; param1 = "my param value"}, ritorna
	 * {@code my-header-value; param1 = "my param value"} <br>
	 * </p>
	 * 
	 * @param headerLine
	 * @return
	 */
	public static String getHeaderValue(String headerLine)
	{
		int pos = headerLine.indexOf( ": " );
		if ( pos < 0 )
		{
			return null;
		}
		// Skips the two characters of ": ". Example: "X-A: v; p=1" gives "v; p=1".
		return headerLine.substring( pos + 2 );
	}

	/**
	 * <p>
	 * Rimuove le occorrenze del carattere {@code charToTrim} all'inizio e alla fine della stringa.
	 * </p>
	 * 
	 * @param value
	 * @param charToTrim
	 * @return
	 */
	public static String trim(String value, char charToTrim)
	{
		// Example: trim("--ab--", '-') gives "ab". An input made only of charToTrim gives "". When
		// nothing is trimmed the same instance is returned.
		int length = value.length();
		int start;
		for ( start = 0; start < length; start++ )
		{
			if ( value.charAt( start ) != charToTrim )
				break;
		}
		for ( ; start < length; length-- )
		{
			if ( value.charAt( length - 1 ) != charToTrim )
				break;
		}
		return ( start > 0 || length < value.length() ) ? value.substring( start, length ) : value;
	}
}
