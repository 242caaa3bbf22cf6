package com.ralrovik.libator.filechooser;

/**************************************************************
One entry of the file chooser: name, description (also the
action: "Cancel", "Folder", "Parent Directory") and path.
**************************************************************/
public class Option implements Comparable<Option> {
	private final String name;
	private final String data;
	private final String path;

	public Option(String name, String data, String path) {
		this.name = name;
		this.data = data;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public String getPath() {
		return path;
	}

	@Override
	public int compareTo(Option o) {
		// Compares by name only, ignoring case. Two options whose names differ only in case
		// compare equal, and a null name throws.
		return this.name.compareToIgnoreCase(o.getName());
	}
}
