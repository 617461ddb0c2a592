/*
 * Serves a cached menu definition as a JSON tree over REST. The GET endpoint reads the "menu"
 * request parameter, gets an authenticated context, and calls getMenu. getMenu reads the menu from
 * CacheManager, converts its own entries with getJSONFromMap, then walks its "children" list.
 * Child commands come from the command cache and submenus recurse through getMenu. While
 * converting, label and alt values are translated for the context locale, and Image and href
 * values have their directory macros turned into relative paths.
 */
package com.lanvebex;

import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.cache.CacheManager;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.framework.ui.UINavigatorUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import matrix.db.Context;
import matrix.util.MatrixException;

@Path("/menu")
public class Menu extends RestService {

	/**
	 * Falls back to "Framework" when the map has no "Registered Suite" entry. A map without a
	 * "settings" entry is a settings map itself, as getJSONFromMap converts it in a nested call.
	 */
	private String getRegisteredSuite( Map menu ) {
		String ret = "Framework";
		
		Map settings = menu.containsKey("settings") ? (Map)menu.get("settings") : menu;
		
		if( settings != null ) {
			String regSuite = (String) settings.get("Registered Suite");
			
			if (regSuite != null ) {
				ret = regSuite;
			}
		}
		
		System.out.println( "suite = " +ret);
		
		return ret;
	}
	
	private JSONObject getJSONFromMap(Context context, Map map ) throws MatrixException {
		JSONObject obj = new JSONObject();
		
		// Only String and Map values are carried over; other values, such as the "children" List,
		// are skipped, so getMenu builds the children array itself.
		for( Iterator iter= map.keySet().iterator(); iter.hasNext(); ) {
			String key = (String)iter.next();
			Object oVal = map.get(key);
			
			if( oVal instanceof String) {
				String val = (String)oVal;
				if( "label".equalsIgnoreCase(key) || "alt".equalsIgnoreCase(key)) {
					// labels and alt texts are resource keys, translate them for the user's locale
					System.out.println( "context.getLocale() = " +context.getLocale());
					// The suite is read from this map's settings, or from this map when it is the
					// settings map.
					val = EnoviaResourceBundle.getProperty(context, getRegisteredSuite(map), val, context.getLocale());
					System.out.println( val);
				} else if( "Image".equalsIgnoreCase(key) || "href".equalsIgnoreCase(key)) {
					// resolve directory macros to relative paths
					if( val.indexOf("${COMMON_DIR}") >= 0) {
						// For example "${COMMON_DIR}/images/icon.gif" becomes
						// "../common/images/icon.gif".
						val = val.replace("${COMMON_DIR}", "../common");
					}
					
					if( val.indexOf("${COMPONENT_DIR}") >= 0) {
						val = val.replace("${COMPONENT_DIR}", "../components");
					}
					
					if( val.indexOf("${SUITE_DIR}") >= 0) {
						// The suite is resolved the same way as for labels, so a registered
						// directory "engineering" turns "${SUITE_DIR}/x.jsp" into
						// "../engineering/x.jsp".
						String directory = UINavigatorUtil.getRegisteredDirectory(context, getRegisteredSuite(map));
						
						val = val.replace("${SUITE_DIR}", "../"+directory);
					}
					
					System.out.println(val);
				}
				obj.put(key,val);
			} else if( oVal instanceof Map ) {
				obj.put(key, getJSONFromMap(context, (Map)oVal));
			}
		}
		
		return obj;
	}
	private JSONObject getMenu(Context context, String menuName ) throws Exception {
		Map menu = (Map)CacheManager.getInstance().getValue(context, CacheManager._entityNames.MENUS, menuName);
		
		JSONObject obj = getJSONFromMap(context, menu);
		// Each child is a map whose "type" says which cache its "name" is looked up in.
		List children = (List)menu.get("children");
		
		JSONArray arr = new JSONArray();
		
		if( children != null ) {
			for( Iterator iter=children.iterator(); iter.hasNext(); ) {
				Map child = (Map)iter.next();
				
				String type = (String)child.get("type");
				
				JSONObject node = null;
				
				String name = (String)child.get("name");
				
				// Types are matched case-insensitively, and a child of any other type leaves node
				// null, so it is skipped below.
				if( "command".equalsIgnoreCase(type)) {
					Map command = (Map)CacheManager.getInstance().getValue(context, CacheManager._entityNames.COMMANDS, name);
					
					node = getJSONFromMap(context,command);
				} else if( "menu".equalsIgnoreCase(type)) {
					// Submenus are built by the same method, so their own children nest to any
					// depth.
					node = getMenu(context, name);
				}
				
				if( node != null) {
					arr.put(node);
				}
			}
		}
		
		// The "children" key is written only when at least one child was converted, so leaf menus
		// carry no empty array.
		if( arr.length() > 0) {
			obj.put("children", arr);
		}
		
		return obj;
	}
	
	@GET
	@Path("/getMenu")
	public Response getMenu(@javax.ws.rs.core.Context HttpServletRequest request, @javax.ws.rs.core.Context HttpServletResponse response ) throws Exception {
		String name = request.getParameter("menu");
		JSONObject obj = this.getMenu(getAuthenticatedContext(request, false), name);
		
		return Response.ok(obj.toString(), MediaType.APPLICATION_JSON).build();
	}
}
