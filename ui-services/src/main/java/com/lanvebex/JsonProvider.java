/*
 * Converts nested Map and MapList data into javax.json objects and arrays. getJsonFromMap and
 * getJsonFromMapList call each other, so a Map value becomes a nested object, a MapList becomes an
 * array of objects, and a StringList becomes an array of strings. String values are copied as they
 * are, Date values are dropped, and any other value type makes the whole conversion throw.
 */
package com.lanvebex;

import com.matrixone.apps.domain.util.MapList;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import matrix.util.StringList;

public interface JsonProvider {
	public default JsonObject getJsonFromMap(Map map) throws Exception {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		
		Iterator<String> iter = ((Set<String>) map.keySet()).iterator();
		
		while( iter.hasNext() ) {
			String key = iter.next();
			Object value = map.get(key);
			
			if( value instanceof String) {
				builder.add(key, (String) value);
			} else if( value instanceof Date ) {
				// Dates are not written to the JSON output
			} else if( value instanceof StringList) {
				JsonArrayBuilder arrBuilder = Json.createArrayBuilder();
				
				for( Object entry : (StringList)value) {
					// Each entry is cast to String, so a non-String entry fails with
					// ClassCastException.
					arrBuilder.add( (String) entry);
				}
				
				builder.add(key, arrBuilder);
			} else if( value instanceof Map) {
				builder.add(key, getJsonFromMap((Map) value));
			} else if( value instanceof MapList) {
				builder.add(key, getJsonFromMapList((MapList) value));
			} else {
				throw new Exception( "Unsupported type " + value.getClass().getName() );
			}
			
			
		}
		
		return builder.build();
	}

	public default JsonArray getJsonFromMapList(MapList mapList) throws Exception {
		JsonArrayBuilder builder = Json.createArrayBuilder();
		
		for( Iterator iter=mapList.iterator(); iter.hasNext(); ) {
			// Every element must be a Map, and each becomes one JSON object in the array, in list
			// order.
			Map map = (Map) iter.next();
			builder.add( getJsonFromMap(map));
		}
		
		
		return builder.build();
	}

}
