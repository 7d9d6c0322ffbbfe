/*
 * AsyncTask that downloads XML from the URL given as its first parameter and parses it into a DOM.
 * It keeps the first "item" element and, on the main thread, hands that element and an error flag
 * to the callback.
 */
package com.garsatro.astrohoroscope.other;

import android.os.AsyncTask;

import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLParser extends AsyncTask<String, String, String> {

    private XMLParserCallbackInterface mCallback;
    private Element fstElmnt;
    private boolean error;

    public XMLParser(XMLParserCallbackInterface callback) {
        this.mCallback = callback;
    }

    public interface XMLParserCallbackInterface{
        void onRequestComplete(Element fstElmnt, boolean error);
    }

    public void getXMLFromUrl(String aurl) {

        try {
            URL url = new URL(aurl);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Refuse DOCTYPE declarations where the parser supports it
            try {
                // If the parser does not support this feature, the exception is ignored and
                // parsing goes ahead.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(url.openStream()));
            doc.getDocumentElement().normalize();

            NodeList nList = doc.getElementsByTagName("item");

            // item(0) is null when there are no "item" elements, so the callback then gets null
            // with error false.
            Node nNode = nList.item(0);
            fstElmnt = (Element) nNode;

            error = false;
        } catch (Exception e) {
            e.printStackTrace();
            // The element keeps its earlier value, which is null unless a previous parse set it.
            error = true;
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // Execute must be called with at least one parameter, or this throws.
        String url = params[0];
        getXMLFromUrl(url);
        return null;
    }

    @Override
    protected void onPostExecute(String unused) {
        // Runs on the main thread after doInBackground finishes.
        mCallback.onRequestComplete(fstElmnt, error);
    }
}
