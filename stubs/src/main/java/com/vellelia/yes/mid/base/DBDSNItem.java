/* Stand-in for the host's database data source entry. Not the host's code. */
package com.vellelia.yes.mid.base;

public class DBDSNItem {
	private final String driver, url, user, password;

	public DBDSNItem(String driver, String url, String user, String password) {
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getDriver() {
		return driver;
	}

	public String getURL() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
