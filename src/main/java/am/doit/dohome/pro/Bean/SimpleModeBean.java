/*
 * Pairs a mode name with an index in two final public fields, so each instance is immutable once
 * built.
 */
package am.doit.dohome.pro.Bean;

public class SimpleModeBean {
	
	final public String ModeName;
	
	final public int ModeIndex;
	
	public SimpleModeBean(String name, int index) {
		
		this.ModeName = name;
		this.ModeIndex = index;
	}

}
