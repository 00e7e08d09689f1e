package orchestra2.gui;

import orchestra2.kernel.StopFlag;
import orchestra2.node.Node;

/**
 * For calculating one small surface patch.
 */
class Sheep extends Thread {
    Predom pd; // The Predom in which we think
    int xstart, ystart;
    /**
     * Coordinates are clamped to xmin..xmax and ymin..ymax. With range 100 that is 0..99 on both
     * axes.
     */
    int xmin = 0, ymin = 0, xmax, ymax;
    /**
     * This is twice the range, so the spiral outgrows the square whatever the start pixel. Range
     * 100 gives legs up to about 200.
     */
    int irange;
    StopFlag stopFlag;
    Boolean isStruggeling = false;

    /**
     * Constructor
     *
     * @param pd         the predominance diagram to act in
     * @param x          start x pixel of the square
     * @param y          start y pixel of the square
     * @param range      size of the square in pixels
     * @param stopFlag   monitors stopping threads when unavoidable
     */
    @SuppressWarnings("SameParameterValue")
    Sheep(Predom pd, int x, int y, int range, StopFlag stopFlag) {
        super();
        this.pd = pd;
        xstart = x;
        ystart = y;
        xmax = range - 1;
        ymax = range - 1;
        irange = range + range;
        this.stopFlag = stopFlag;
    }

    /**
     * Calculates the predominance node's value for one square.
     */
    public void run() {
        runCoarseSpirals();
    }

    /**
     * This is a dense spiral with legs 0,0,1,1,2,2,3,3,... It stops at irange or on cancel, and
     * unlike runCoarseSpirals it neither spirals back nor calls pleaseStop.
     */
    public void runDenseSpiral() {
        int n, x = xstart, y = ystart; // n is a step counter, x and y the current point
        Node oldNode = new Node(pd.nt), curnode; // curnode is the node value in progress
                                    // oldnode is declared as empty, so we don't keep carrying
                                    // a failed approach to the next node
        curnode = calculatePoint(x, y, oldNode);
        int r = 0;
        while ((r <= irange) && ! stopFlag.isCancelled()) { // First step goes to the right
            for (n = 0; n < r; n++) {
                x++;
                curnode = calculatePoint(x, y, curnode);
            }
            if (stopFlag.isCancelled()) {
                break;
            }
            for (n = 0; n < r; n++) { // Second step goes down
                y--;
                curnode = calculatePoint(x, y, curnode);
            }
            if (stopFlag.isCancelled()) {
                break;
            }
            int rr = r + 1;
            for (n = 0; n < rr; n++) {
                x--;
                curnode = calculatePoint(x, y, curnode);
            }
            if (stopFlag.isCancelled()) {
                break;
            }
            for (n = 0; n < rr; n++) {
                y++;
                curnode = calculatePoint(x, y, curnode);
            }
            r = rr + 1;
        }
    }

    /** Calculates the predominance node's value for one square: first a coarse spiral
     * outwards, then a coarse spiral back inwards.
     */
    public void runCoarseSpirals() {
        int n, x = xstart, y = ystart; // n is a step counter, x and y the current point
        Node oldNode = new Node(pd.nt), curnode; // curnode is the node value in progress
                                                   // oldnode is declared as empty, so we don't keep carrying
                                                   // a failed approach to the next node
        // First the outward spiral
        curnode = calculatePoint(x, y, oldNode);
        int r = 0;
        // Legs run 0,0,2,2,4,4,6,6,..., so rings lie two pixels apart. Each point starts from the
        // previous point's node.
        while ((r <= irange) && ! stopFlag.isCancelled()) { // First step goes to the right
            for (n = 0; n < r; n++) {
                x++;
                curnode = calculatePoint(x, y, curnode);
            }
            if (stopFlag.isCancelled()) {
                break;
            }
            for (n = 0; n < r; n++) { // Second step goes down
                y--;
                curnode = calculatePoint(x, y, curnode);
            }
            if (stopFlag.isCancelled()) {
                break;
            }
            int rr = r + 2;
            for (n = 0; n < rr; n++) {
                x--;
                curnode = calculatePoint(x, y, curnode);
            }
            if (stopFlag.isCancelled()) {
                break;
            }
            for (n = 0; n < rr; n++) {
                y++;
                curnode = calculatePoint(x, y, curnode);
            }
            r = rr + 2;
        }
        // Now the inward spiral
        y--;
        // The inward spiral starts one pixel down and right of where the outward one ended. Its
        // legs shrink from irange by 2, and a negative leg just runs zero steps.
        x++;
        r = irange;
        while (r >= 0 && ! stopFlag.isCancelled()) { // First step goes down
            for (n = 0; n < r; n++) {
                y--;
                curnode = calculatePoint(x, y, curnode);
            }
            if (stopFlag.isCancelled()) {
                break;
            }
            for (n = 0; n < r; n++) { // Second step goes to the right
                x++;
                curnode = calculatePoint(x, y, curnode);
            }
            int rr = r - 2;
            if (stopFlag.isCancelled()) {
                break;
            }
            for (n = 0; n < rr; n++) {
                y++;
                curnode = calculatePoint(x, y, curnode);
            }
            if (stopFlag.isCancelled()) {
                break;
            }
            for (n = 0; n < rr; n++) {
                x--;
                curnode = calculatePoint(x, y, curnode);
            }
            r = rr - 2;
        }
        // This is also reached after a cancellation, because each break only leaves its own while
        // loop and a cancelled flag skips the inward loop.
        stopFlag.pleaseStop("One of the sheep was ready!");
    }

    private Node calculatePoint(int x, int y, Node curnode) {
        // Points the spiral sends outside the patch are clamped to its edges, so edge pixels are
        // recalculated rather than skipped.
        if (x > xmax) {x = xmax;} else if (x < xmin) {x = xmin;}
        if (y > ymax) {y = xmax;} else if (y < ymin) {y = xmin;}
        Node newnode = pd.calculatePoint(x, y, curnode, this);
        // A result with NaN or a "failed" value above 0.5 is dropped and the previous node is
        // carried on. The next point then starts from the last usable approach.
        if (newnode.containsNaN() || newnode.getvalue(curnode.nodeType.index("failed")) > 0.5) {
            newnode = curnode;
        }

        return (newnode);
    }
}
