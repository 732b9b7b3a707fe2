/*
 * Adds nothing to C2DMReaderLibReceiverBase, so all of its behaviour comes from that base class.
 */
package com.obrelio.drawer;

import com.bramelin.reader.c2dm.C2DMReaderLibReceiverBase;

public class C2DMReceiver extends C2DMReaderLibReceiverBase {
	
}
