/*
 * Describes an agent proxy account that is listed by its name. Identity rests only on proxy_id,
 * and a shared DEFAULT_PROXY with a null id and enabled set is the account new job steps start
 * with.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.steps;

import com.torvirix.filerunner.view.core.ILabel;

import java.util.Objects;

public class SQLServerAgentProxy implements ILabel {

	private Integer proxy_id;//null for default
	private String name;
	private boolean enabled;


	/**
	 * Mutable and shared, so a setter call on it changes the proxy every step that holds it.
	 */
	public static SQLServerAgentProxy DEFAULT_PROXY = new SQLServerAgentProxy("Default SQL Server Agent account");

	public SQLServerAgentProxy() {
	}

	private SQLServerAgentProxy(String name) {
		this.name = name;
		this.proxy_id = null;
		this.enabled = true;
	}

	public Integer getProxy_id() {
		return proxy_id;
	}

	public void setProxy_id(Integer proxy_id) {
		this.proxy_id = proxy_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String getLabel() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		// Names are ignored, so any proxy with a null id, DEFAULT_PROXY included, equals every
		// other proxy with a null id.
		if (!(obj instanceof SQLServerAgentProxy)) return false;
		return Objects.equals(proxy_id, ((SQLServerAgentProxy)obj).proxy_id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(proxy_id);
	}

}
