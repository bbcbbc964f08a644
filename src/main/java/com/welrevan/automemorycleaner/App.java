package com.welrevan.automemorycleaner;

/**
 * One running application: its label, its package name and whether it is an exception that
 * the cleaner spares.
 */
public class App {
	private final String name;
	private final String pckg;
	private boolean checked;

	public App(String name, String pckg, boolean checked) {
		this.name = name;
		this.pckg = pckg;
		this.checked = checked;
	}

	public String getName() {
		return name;
	}

	public String getPckg() {
		return pckg;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
