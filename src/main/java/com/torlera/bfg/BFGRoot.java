/*
 * AMTRoot for this app; loading the class also loads the native "BFG" library.
 */
package com.torlera.bfg;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

public class BFGRoot extends AMTRoot {
	
	static {
    	System.loadLibrary("BFG");
    }
	
	public BFGRoot(AMTActivity act) {
		super(act);
	}
}
