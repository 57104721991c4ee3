// Facebook SDK 3 stand-in (no registry serves it): only what FacebookManager calls.
package com.facebook.model;

import java.util.Map;

public class GraphUser {
	final Map<String, Object> mMap;

	public GraphUser(Map<String, Object> map) {
		mMap = map;
	}

	public String getId() {
		return (String)mMap.get("id");
	}

	public String getName() {
		return (String)mMap.get("name");
	}

	public Object getProperty(String name) {
		return mMap.get(name);
	}

	public Map<String, Object> asMap() {
		return mMap;
	}
}
