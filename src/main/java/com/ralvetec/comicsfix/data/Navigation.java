/*
 * Parses a book folder's navigation.xml into one list of rectangles per page, each rectangle with
 * a display time in milliseconds. load returns null when the file is missing or any parsing step
 * throws, so callers only get an object whose page list is filled. getNavigationListForPage then
 * looks up pages by their order in the document.
 */
package com.ralvetec.comicsfix.data;

import android.graphics.RectF;

import com.ralvetec.comicsfix.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Navigation {
	
	public static class NavigationRect
	{
		public RectF rect;
		public int timeout;
		public NavigationRect(RectF _rect, int _timeout)
		{
			rect = _rect;
			timeout = _timeout;
		}
	}
	
	
	private ArrayList<ArrayList<NavigationRect>> list;
	/**
	 * Default display time in milliseconds, set by load from the root's timeout-default attribute,
	 * which is given in seconds.
	 */
	public int mTimeoutDefault = 0;
	
	private Navigation(){}
	
	public ArrayList<NavigationRect> getNavigationListForPage(int page)
	{
		// Pages past the parsed count get a new empty list instead of an exception.
		if (page < list.size()) {
			return list.get(page);
		} else {
			return new ArrayList<NavigationRect>();
		}
	}
	
	public static Navigation load(File bookDir)
	{
		Navigation navigation = new Navigation();
		
		File f = new File(bookDir,"navigation.xml");
		if (!f.exists()) {
			return null;
		}
		try
		{
			FileInputStream is = new FileInputStream(f);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the file lives on shared storage, so entity references are not expanded
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource inputSource = new InputSource(is);
			Document document = builder.parse(inputSource);
			is.close();
			// Times in the file are in seconds, and 3 is used when the root has no
			// timeout-default; for example, "5" is stored as 5000 ms.
			int timeoutDefault = 3;
			Node defTimeout = document.getChildNodes().item(0).getAttributes().getNamedItem("timeout-default");
			if (defTimeout != null) {
				timeoutDefault = Utils.tryParseInt(defTimeout.getNodeValue(), timeoutDefault);
			}
			navigation.mTimeoutDefault = timeoutDefault * 1000;
			
			NodeList pages = document.getChildNodes().item(0).getChildNodes();
			ArrayList<ArrayList<NavigationRect>> arraylist = new ArrayList<>();
			for(int p = 0;p < pages.getLength();p++)
			{
				// Only direct children of the root named "page" count. Each one takes the next
				// list index in document order, even when it has no areas.
				if (pages.item(p).getNodeName().equals("page")) {
					NodeList list = ((Element)pages.item(p)).getElementsByTagName("area");
					ArrayList<NavigationRect> rectList = new ArrayList<>();
					for(int i = 0;i < list.getLength();i++)
					{
						// Only areas with shape "rect" and at least four comma-separated
						// coordinates are kept, read as left, top, right, bottom. For example,
						// "10,20,110,220" gives a 100 by 200 rectangle. A coordinate that is not
						// an integer throws, and load then returns null.
						String shape = list.item(i).getAttributes().getNamedItem("shape").getNodeValue();
						if (shape.equals("rect")) {
							String coords = list.item(i).getAttributes().getNamedItem("coords").getNodeValue();
							String [] c = coords.split(",");
							if (c.length >= 4) {
								RectF rect = new RectF(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3]));
								// An area's own timeout overrides the default; both are in seconds
								// and are multiplied by 1000 when stored.
								int timeout = timeoutDefault;
								Node tNode = list.item(i).getAttributes().getNamedItem("timeout");
								if (tNode != null) {
									timeout = Utils.tryParseInt(tNode.getNodeValue(), timeout);
								}
								rectList.add(new Navigation.NavigationRect(rect, timeout * 1000));
							}							
						}
					}
					arraylist.add(rectList);
				}
			}
			navigation.list = arraylist;			
			return navigation;
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
