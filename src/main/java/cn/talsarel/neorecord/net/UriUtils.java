/*
 * String helpers that parse a URI with java.net.URI to add a path segment or query parameters, or
 * to read the last path segment. Each returns null when its input fails to parse.
 */
package cn.talsarel.neorecord.net;

import java.net.URI;
import java.net.URISyntaxException;

public class UriUtils {

	public static String addSegement(String segement, String uri) {
		 String newUriString = null;
         if (segement != null && uri != null) {
                 try {
                         URI oldUri = new URI(uri);
                         String queryString = oldUri.getQuery();
                         if(queryString != null)
                         {
                                 String authority = oldUri.getAuthority();
                                 String path = oldUri.getPath();
                                 newUriString = "http://" + authority + path + "/" + segement;
                                 newUriString = addQuery(queryString, newUriString);
                         }else{
                                 newUriString = uri + "/" + segement;
                         }
                 } catch (URISyntaxException e) {
                         e.printStackTrace();
                 }
         }
         return newUriString;
	}
	
	/**
	 * Appends name=value unencoded, using '&' if a query exists and '?' otherwise. Any null
	 * argument returns uri unchanged.
	 */
	public static String addQuery(String name, String value, String uri) {
		String newUriString = uri;
        if (uri != null && name != null && value != null) {
                newUriString = null;
                try {
                        URI oldUri = new URI(uri);
                        String queryString = oldUri.getQuery();
                        if(queryString != null)
                                newUriString = uri + "&" + name + "=" + value;
                        else
                                newUriString = uri + "?" + name + "=" + value;
                        
                } catch (URISyntaxException e) {
                        e.printStackTrace();
                }                
        }
        return newUriString;
	}

	public static String addQuery(String nameAndvalue, String uri) {
        String newUriString = uri;
        if (uri != null && nameAndvalue != null) {
                newUriString = null;
                try {
                        URI oldUri = new URI(uri);
                        String queryString = oldUri.getQuery();
                        if(queryString != null)
                                newUriString = uri + "&" + nameAndvalue;
                        else
                                newUriString = uri + "?" + nameAndvalue;
                        
                } catch (URISyntaxException e) {
                        e.printStackTrace();
                }                
        }
        return newUriString;
	}
	
	public static String getLastSegement(String uri) {
		String lastSegement = null;
		if (uri != null) {			
			try {
				URI newUri = new URI(uri);
				String patchString = newUri.getPath();
				// split drops trailing empty strings, so "/a/b/" yields "b". A path of just "/"
				// yields no elements, and null is returned.
				String[] segements = patchString.split("/");
				if (segements.length > 0) {
					lastSegement = segements[segements.length - 1];
				}				
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		return lastSegement;
	}
}
