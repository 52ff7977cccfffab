package it.eng.bms.http;

import it.eng.bms.lang.LangUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Questa classe contiene metodi utili per la gestione di oggetti sevlet-spec.
 */
public class HttpUtil
{
	/**
	 * Protected rather than private: every member is static, so instances are not needed, but
	 * subclasses can still be declared.
	 */
	protected HttpUtil()
	{
	}

	/**
	 * Disabilita la cache per la response fornita.
	 * 
	 * @param response Http response
	 */
	public static void disableClientCache( HttpServletResponse response )
	{
		// An Expires date already in the past makes any cached copy count as stale straight away.
		response.addHeader( "Expires", "Mon, 26 Jul 1997 05:00:00 GMT" );
		response.addHeader( "Cache-Control", "no-cache, must-revalidate" ); // HTTP 1.1
		response.addHeader( "Pragma", "no-cache" ); // HTTP 1.0
	}

	/**
	 * The overloads below differ only in the type of def, which selects the LangUtil.changeEmpty
	 * overload that turns the raw parameter text into the result.
	 */
	public static String getParameter( HttpServletRequest request, String name )
	{
		return LangUtil.changeEmpty( request.getParameter( name ) );
	}

	public static String getParameter( HttpServletRequest request, String name, String def )
	{
		return LangUtil.changeEmpty( request.getParameter( name ), def );
	}

	public static int getParameter( HttpServletRequest request, String name, int def )
	{
		return LangUtil.changeEmpty( request.getParameter( name ), def );
	}

	public static long getParameter( HttpServletRequest request, String name, long def )
	{
		return LangUtil.changeEmpty( request.getParameter( name ), def );
	}

	public static float getParameter( HttpServletRequest request, String name, float def )
	{
		return LangUtil.changeEmpty( request.getParameter( name ), def );
	}

	public static boolean getParameter( HttpServletRequest request, String name, boolean def )
	{
		return LangUtil.changeEmpty( request.getParameter( name ), def );
	}

	public static double getParameter( HttpServletRequest request, String name, double def )
	{
		return LangUtil.changeEmpty( request.getParameter( name ), def );
	}

	public static void forward( ServletContext context, HttpServletRequest request, HttpServletResponse response,
			String path ) throws IOException, ServletException
	{
		// ServletContext paths must begin with "/" and are resolved against the context root.
		// forward then needs a response that is not yet committed.
		RequestDispatcher dispatcher = context.getRequestDispatcher( path );
		dispatcher.forward( request, response );
	}

	/**
	 * <p>
	 * Ritorna, lista degli header della request mappati con la Map ritornata indicizzata per il
	 * nome dell'header. Se per una certa chiave (cioè nome di header) c'sono n occorrenze viene
	 * aggiunto alla Map l'header relativo alla prima occorrenza. Se l'header non compare viene
	 * ritornato il valore {@code null}. Gli header verranno ritornati con chiavi in caratteri
	 * minuscoli.
	 * </p>
	 * 
	 * @param request
	 * @return
	 */
	public static Map<String, String> firstHeadersToMap( HttpServletRequest request )
	{
		Map<String, String> map = new HashMap<String, String>();
		Enumeration enumer = request.getHeaderNames();
		String name = null;
		while ( enumer.hasMoreElements() )
		{
			name = (String) enumer.nextElement();
			// Keys are lower-cased, so names that differ only in case share one entry and the last
			// one read wins. getHeader gives the first value of a repeated header.
			map.put( name.toLowerCase(), request.getHeader( name ) );
		}
		return map;
	}

	public static String getFirstHeader( HttpServletRequest request, String name )
	{
		return LangUtil.changeEmpty( request.getHeader( name ) );
	}

	public static String getFirstHeader( HttpServletRequest request, String name, String def )
	{
		return LangUtil.changeEmpty( request.getHeader( name ), def );
	}

	public static int getFirstHeader( HttpServletRequest request, String name, int def )
	{
		return LangUtil.changeEmpty( request.getHeader( name ), def );
	}

	public static long getFirstHeader( HttpServletRequest request, String name, long def )
	{
		return LangUtil.changeEmpty( request.getHeader( name ), def );
	}

	public static float getFirstHeader( HttpServletRequest request, String name, float def )
	{
		return LangUtil.changeEmpty( request.getHeader( name ), def );
	}

	public static boolean getFirstHeader( HttpServletRequest request, String name, boolean def )
	{
		return LangUtil.changeEmpty( request.getHeader( name ), def );
	}

	public static double getFirstHeader( HttpServletRequest request, String name, double def )
	{
		return LangUtil.changeEmpty( request.getHeader( name ), def );
	}

	/**
	 * <p>
	 * Ritorna tutti gli header della request in una stringa del tipo:
	 * {@code header1:{value with space 1} header2:{value with space 2} ecc.}
	 * </p>
	 * 
	 * @param request
	 * @param ignoreList se ad esempio vale "content-type,content-length" i header ignorati
	 * @return
	 */
	public static String getHeadersAsString( HttpServletRequest request, String ignoreList )
	{
		StringBuffer sb = new StringBuffer( 1024 );
		Enumeration names = request.getHeaderNames();
		Enumeration values = null;
		String name = null;
		List<String> ignoredNames = ignoreList == null ? null : Arrays.asList( ignoreList.split( "\\s*,\\s*" ) );
		while ( names.hasMoreElements() )
		{
			name = (String) names.nextElement();
			// The name is lower-cased before the test, so ignoreList entries must be written in
			// lower case to match; a name is ignored only when it is one of the listed names.
			if ( ignoredNames != null && ignoredNames.contains( name.toLowerCase() ) == true )
			{
				continue;
			}
			values = request.getHeaders( name );
			while ( values.hasMoreElements() )
			{
				// A repeated header yields one name:{value} entry per value, in the order the
				// container returns them.
				sb.append( name + ":{" + values.nextElement() + "} " );
			}
		}
		if ( sb.length() > 0 )
		{
			sb.setLength( sb.length() - 1 ); // toglie lo spazio finale
		}
		return sb.toString();
	}

}
