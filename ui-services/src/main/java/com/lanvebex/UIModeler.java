/*
 * Registers the Table and Menu REST services under the "/resources/ui" application path.
 */
package com.lanvebex;

import com.lanvebex.platform.restServices.ModelerBase;

import javax.ws.rs.ApplicationPath;

@ApplicationPath("/resources/ui")
public class UIModeler extends ModelerBase {

	@Override
	public Class<?>[] getServices() {
		return new Class[] {Table.class, Menu.class};
	}

}
