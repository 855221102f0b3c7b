package org.talvimex.galaxy.widgets;

/**
 * The dialler's call bar; activities that take its actions implement OnDialActionListener.
 */
public class DialerCallBar {

	public interface OnDialActionListener {
		void placeCall();

		void placeVideoCall();

		void deleteChar();

		void deleteAll();
	}
}
