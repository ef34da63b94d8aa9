/*
 * Collects an AT command name and its arguments one character at a time, then maps the exact name
 * to a numeric code. startArg must come before each argument's characters.
 */
package unnamed;

import java.util.Vector;

/**
 * Contains the logic of how to parse AT commands and look up a correct command code for them.
 */
public final class AtCommandParser {

	public StringBuffer command = new StringBuffer();
	private Vector args = new Vector();

	/**
	 * The match is exact and case-sensitive on the whole name, so "ate0" or "ATE0 " fall through
	 * to 21, which is the result for anything unlisted. ATE and ATE0 share code 1.
	 */
	public final int getCommandCode() {
		String text = command.toString();
		if (text.equals("ATE")) return 1;
		if (text.equals("ATE0")) return 1;
		if (text.equals("AT+CGMR")) return 2;
		if (text.equals("AT+CGMI")) return 3;
		if (text.equals("AT+CGMM")) return 4;
		if (text.equals("AT+JSDP")) return 5;
		if (text.equals("AT+JSDS")) return 6;
		if (text.equals("AT+JSDC")) return 7;
		if (text.equals("AT*JSCL")) return 8;
		if (text.equals("AT+CGSN")) return 9;
		if (text.equals("AT*EAM")) return 10;
		if (text.equals("AT*EASM")) return 15;
		if (text.equals("AT*EAST")) return 11;
		if (text.equals("AT+CMER")) return 12;
		if (text.equals("AT*ECAM")) return 13;
		if (text.equals("AT+CSCS")) return 14;
		if (text.equals("AT*EAID")) return 16;
		if (text.equals("AT*JSVB")) return 18;
		if (text.equals("AT*ERIP")) return 17;
		if (text.equals("AT+JSWV")) return 19;
		if (text.equals("+CALV")) return 20;
		return 21;
	}
	public final int getArgCount() {
		return args.size();
	}
	public final String getArg(int index) {
		return args.elementAt(index).toString();
	}

	/**
	 * Needs a prior startArg. With no arguments, lastElement throws NoSuchElementException.
	 */
	public final void appendToLastArg(char c) {
		StringBuffer lastArg = (StringBuffer)args.lastElement();
		lastArg.append(c);
	}
	public final void appendToCommand(char c) {
		command.append(c);
	}
	public final void startArg() {
		args.addElement(new StringBuffer());
	} 
	
	/**
	 * True only for exactly one argument equal to "?". The two arguments "?" and "1" give false.
	 */
	public final boolean isQuery() {
		if (getArgCount() != 1) return false;
		return getArg(0).equals("?");
	}
}
