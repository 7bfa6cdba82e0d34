package com.cyvatec;

import java.util.ArrayList;

// The item lists of a sync; the flag asks for a list kept on disk, which this one keeps in memory.
public class DArrayList extends ArrayList {

	public DArrayList() {
		super();
	}

	public DArrayList(boolean onDisk) {
		super();
	}
}
