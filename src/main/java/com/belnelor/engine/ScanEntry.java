/*
 * One scanned target with its diagnosis, status and type code; toString shows target and
 * diagnosis.
 */
package com.belnelor.engine;

import java.io.Serializable;

public class ScanEntry implements Serializable {
	public String target;
	public String diagnosis;
	public int status;
	public int type;

	public String toString() {
		return "tgt: " + target + " diag: " + diagnosis;
	}
}
