/*
 * Builds a read-only settings object from an XML string. It takes the user and password text from
 * the first security element. It gathers each named prop under the first userPref element into
 * JSON of the form {"userPref":[{"name":...,"value":...}]}, and it also picks out the value of the
 * admin-password prop. Instances come only from parse, which returns null on any failure; a field
 * stays null when its section is absent.
 */
package com.norrelio.utility;

import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ConfigXml {
    private static String TAG = "ConfigXml";

    private static final String XML_NAME_SECURITY = "security";
    private static final String XML_NAME_USER = "user";
    private static final String XML_NAME_PASSWORD = "password";
    private static final String XML_NAME_USER_PREF = "userPref";
    private static final String XML_NAME_PROP = "prop";
    private static final String XML_NAME_PROP_NAME = "name";
    /**
     * When a prop has exactly this name, its value is copied into mNewAdminPassword as well as
     * into the JSON array.
     */
    private static final String XML_NAME_PROP_NAME_ADMIN_PASSWORD = "security.users.admin.password";
    private static final String XML_NAME_PROP_VALUE = "value";

    private String mUsername = null;
    private String mPassword = null;
    private String mNewAdminPassword = null;
    private JSONObject mUserPrefJSON = null;

    public String getUsername()
    {
        return mUsername;
    }

    public String getPassword()
    {
        return mPassword;
    }

    public String getNewAdminPassword()
    {
        return mNewAdminPassword;
    }

    public JSONObject getUserPrefJSON()
    {
        return mUserPrefJSON;
    }

    /**
     * Private, so parse is the only way to build an instance.
     */
    private ConfigXml(){

    }

    public static ConfigXml parse(String xmlString)
    {
        ConfigXml configXml = new ConfigXml();

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities where the parser allows turning them off
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // If the parser rejects these features, the problem is logged and parsing goes
                // ahead with the parser's defaults.
                Log.w(TAG, "External entity features not supported", e);
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(xmlString)));

            // getElementsByTagName searches the whole tree, so this finds the first security
            // element at any depth, in document order.
            Element securityElement = getFirstElement(document, XML_NAME_SECURITY);
            if (securityElement != null){
                configXml.mUsername = getFirstElementTextContent(securityElement, XML_NAME_USER);
                configXml.mPassword = getFirstElementTextContent(securityElement, XML_NAME_PASSWORD);
            }

            Element userPrefElement = getFirstElement(document, XML_NAME_USER_PREF);
            if (userPrefElement != null){
                JSONArray jsonArray = new JSONArray();
                // All prop descendants are collected, including ones nested below other elements.
                NodeList nodeList = userPrefElement.getElementsByTagName(XML_NAME_PROP);
                for (int i = 0; i < nodeList.getLength(); i++){
                    String name = getAttributeValue(nodeList.item(i), XML_NAME_PROP_NAME);
                    String value = getAttributeValue(nodeList.item(i), XML_NAME_PROP_VALUE);
                    // A prop with no name attribute is skipped. A missing value stays null, and
                    // JSONObject.put with a null value stores no key, so such an entry holds only
                    // "name".
                    if (name != null){
                        jsonArray.put(new JSONObject().put("name", name).put("value", value));

                        // When the admin-password prop appears more than once, the last one wins.
                        if (name.equals(XML_NAME_PROP_NAME_ADMIN_PASSWORD)){
                            configXml.mNewAdminPassword = value;
                        }
                    }
                }
                // When userPref has no props, this still yields {"userPref":[]}.
                configXml.mUserPrefJSON = (new JSONObject()).put("userPref", jsonArray);
            }

            return configXml;

        } catch (Exception e) {
            // Malformed XML and JSON errors both end up here; the partly filled object is dropped
            // and the caller gets null.
            Log.e(TAG, "Parse failed", e);
        }

        return null;
    }

    /**
     * Only a Document or an Element can be searched; any other node type yields null, as does the
     * absence of a match.
     */
    private static Element getFirstElement(Node node, String name) {
        NodeList nodeList = null;

        if (node instanceof Document) {
            nodeList = ((Document) node).getElementsByTagName(name);
        } else if (node instanceof Element) {
            nodeList = ((Element) node).getElementsByTagName(name);
        } else
            return null;

        if (nodeList.getLength() > 0)
            return (Element) nodeList.item(0);

        return null;
    }

    private static String getFirstElementTextContent(Node node, String name) {
        Element elem = getFirstElement(node, name);
        if (elem == null)
            return null;

        // getTextContent joins all descendant text, so surrounding whitespace or nested markup
        // text is included as is.
        return elem.getTextContent();
    }

    private static String getAttributeValue(Node node, String name) {
        NamedNodeMap nodeMap = node.getAttributes();
        if (nodeMap == null)
            return null;
        Node n = nodeMap.getNamedItem(name);
        // For an attribute node, getTextContent returns the attribute's value.
        return n!=null? n.getTextContent() : null;
    }
}
