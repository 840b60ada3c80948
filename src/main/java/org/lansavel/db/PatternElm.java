/*
 * Pairs a pattern ID with its flow string. The no-arg constructor gives -1 and an empty flow, and
 * setPattern replaces both at once.
 */
package org.lansavel.db;

public class PatternElm {
	private int    patternId;
	private String flow;

	public PatternElm() {
		patternId = -1;
		flow = "";
	}

	public PatternElm(int id, String flow) {
		patternId = id;
		this.flow = flow;
	}

	public void setPattern(int id, String flow) {
		this.patternId = id;
		this.flow = flow;
	}

	public void setPatternId(int id) {
		patternId = id;
	}

	public void setPatternFlow(String flow) {
		this.flow = flow;
	}

	public String getPattern() {
		return flow;
	}

	public int getPatternID() {
		return patternId;
	}
}
