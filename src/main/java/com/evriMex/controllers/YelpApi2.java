package com.evriMex.controllers;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

/**
 * Scribe description of the Yelp API v2: only requests are signed, with the token and secret
 * Yelp issues to the developer, so there is no token exchange and no endpoint to give.
 */
public class YelpApi2 extends DefaultApi10a {

	@Override
	public String getAccessTokenEndpoint() {
		return null;
	}

	@Override
	public String getAuthorizationUrl(Token requestToken) {
		return null;
	}

	@Override
	public String getRequestTokenEndpoint() {
		return null;
	}
}
