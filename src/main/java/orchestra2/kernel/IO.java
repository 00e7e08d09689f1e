package orchestra2.kernel;

import javax.swing.JOptionPane;

/** Console and dialog output of the program. */
public class IO {
	/** true: messages are shown in dialogs; false: they are printed */
	public static boolean modal = true;
	/** true: the steps of a run are printed */
	public static boolean showprogress = false;

	public static void println(String s) {
		System.out.println(s);
	}

	public static void print(String s) {
		System.out.print(s);
	}

	public static void showMessage(String s) {
		if (modal) {
			JOptionPane.showMessageDialog(null, s);
		} else {
			println(s);
		}
	}

	public static void showMessage(Exception e) {
		showMessage(e.toString());
	}

	/** pads a text with spaces to the given width */
	public static String format(String s, int width) {
		// format("ab", 5) gives "ab   ".
		return String.format("%-" + width + "s", s);
	}

	/** writes a number right-aligned in the given width with the given number of decimals */
	public static String format(double d, int width, int decimals) {
		// Locale.US always writes a decimal point: format(3.14159, 8, 2) gives "    3.14".
		return String.format(java.util.Locale.US, "%" + width + "." + decimals + "f", d);
	}
}
