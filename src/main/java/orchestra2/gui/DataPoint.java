package orchestra2.gui;

/** A measured point drawn on a predominance diagram. */
class DataPoint {
	final double x, y;

	/**
	 * Predom builds these from the "x y" items of DataPoints.
	 */
	DataPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
