package com.lanvebex.platform.restServices;

import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;

/**
 * Base of the resources: gives the PLM context of the request's user.
 */
public class RestService {

	/**
	 * The context of the signed-in user in the request's locale; without one, the server's
	 * default person.
	 */
	protected Context getAuthenticatedContext(HttpServletRequest request, boolean required) {
		Context context = new Context();
		if (request.getRemoteUser() != null) {
			context.setUser(request.getRemoteUser());
		}
		context.setLocale(request.getLocale());
		return context;
	}
}
