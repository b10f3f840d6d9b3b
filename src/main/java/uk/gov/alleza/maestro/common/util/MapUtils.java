/*
 * Converts maps and DOM nodes into string maps: an array of a map's keys, and maps built from an
 * element's child elements or from a node's attributes.
 */
package uk.gov.alleza.maestro.common.util;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapUtils {
	
	/**
	 * Keys come out in the map's own iteration order, one array slot per entry.
	 */
	public static String[] getKeys(Map <String, String> map) {
		int index = 0;
		String [] keys = new String[map.size()];
		for (Map.Entry<String, String> mapEntry : map.entrySet()) {
			keys[index] = mapEntry.getKey();
			index++;
		}
		
		return keys;
	}
	
	/**
	 * Returns null for any node that is not an element. Only direct child elements count, each
	 * mapped from its tag name to its full text content; when two children share a name, the later
	 * one wins.
	 */
	public static Map<String, String> parseFromXmlNode(Node xmlNode) {
		if (xmlNode.getNodeType() == Node.ELEMENT_NODE) {
			Map<String,String> map = new HashMap<String, String>();
			NodeList nodeList = xmlNode.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node currentInfoNode = nodeList.item(i);

				if(currentInfoNode.getNodeType() == Node.ELEMENT_NODE) {
					map.put(currentInfoNode.getNodeName(), currentInfoNode.getTextContent());
				}
			}

			return map;
		}
		
		return null;
	}
	
	public static Map<String, String> parseFromXmlNodeAttributes(Node xmlNode) {
		Map<String,String> map = new HashMap<String, String>();

		NamedNodeMap namedNodeMap = xmlNode.getAttributes();
		for (int j = 0; j < namedNodeMap.getLength(); j++) {
			// Each attribute maps its name to its value.
			map.put(namedNodeMap.item(j).getNodeName(), namedNodeMap.item(j).getNodeValue());
		}

		return map;
	}
}
