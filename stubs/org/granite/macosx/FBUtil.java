/*
 * Stand-in for the macOS dock bridge: bringing the application to the front or back and setting
 * its dock image. There is no dock here, so each call does nothing.
 */
package org.granite.macosx;

import java.awt.Image;

public class FBUtil {

	public static void setDockImage(Image image) {
	}

	public static void toForeground() {
	}

	public static void toBackground() {
	}
}
