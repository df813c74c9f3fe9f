/*
 * One progress report: result entries, a kind code, and its index out of the total.
 */
package com.belnelor.engine;

import java.io.Serializable;
import java.util.ArrayList;

public class ScanEvent implements Serializable {
	public ArrayList<ScanEntry> entries;
	public int kind;
	public int total;
	public int index;

	public ScanEvent() {
		entries = new ArrayList<ScanEntry>();
	}
};
