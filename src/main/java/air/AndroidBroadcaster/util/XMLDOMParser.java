/*
 * Creates a fresh default document builder for every call. Configuration, read and parse errors
 * alike are caught and logged, so callers only ever get a document or null.
 */
package air.AndroidBroadcaster.util;

import android.util.Log;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XMLDOMParser {

	/**
	 * Returns the DOM document of the stream, or null when the text is not XML.
	 */
	public Document getDocument(InputStream inputStream) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
		} catch (Exception e) {
			Log.e("XMLDOMParser", "not XML: " + e.getMessage());
			return null;
		}
	}
}
