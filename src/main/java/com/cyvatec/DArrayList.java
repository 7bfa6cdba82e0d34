/*
 * A plain ArrayList; both constructors create an empty list and the flag is not kept.
 */
package com.cyvatec;

import java.util.ArrayList;

public class DArrayList extends ArrayList {

	public DArrayList() {
		super();
	}

	public DArrayList(boolean onDisk) {
		super();
	}
}
