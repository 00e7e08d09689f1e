/*
 * Draws a predominance map. A grid of cells from the Predom object, each tagged with an area
 * index, is painted as coloured column runs, outlined in black where neighbouring cells belong to
 * different areas, and overlaid with gold squares for data points. While painting it also adds up
 * each area's cell positions and moves that area's label and light-grey shadow label to the
 * centroid. It then places the title and its shadow near the top. Labels are child components
 * placed by hand under a null layout, so each paint recomputes their bounds from the current panel
 * size. Mouse presses print the clicked point in axis units.
 */
package orchestra2.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

class PredomPanel extends JPanel {

        Predom pd;
        /**
         * Multiplies the label and title font sizes; it is reassigned inside the font rebuild
         * after labelFontSize has already been computed from the previous value.
         */
        float fontSizeFactor = 1;
        /**
         * Cached label size in pixels; when it no longer matches the size computed from the
         * current panel size, both fonts are rebuilt.
         */
        int labelFontSize;
        Font labelFont = null, titleFont = null;
        JLabel titleLabel;
        JLabel titleShadowLabel;
        /**
         * Set once in the constructor when the title contains "merry" in any letter case; it
         * selects larger fonts and a decorative title font family.
         */
        boolean isChristmas = false;

        PredomPanel(final Predom pd) {
            this.pd = pd;
            setBorder(BorderFactory.createEtchedBorder());
            // With no layout manager, the area and title labels are positioned only by the
            // explicit setBounds calls in paintComponent.
            setLayout(null);
            for (int area = 0; area < pd.areas.size(); area++) {
                Area a = pd.areas.get(area);
                // Each area owns a label and a shadow label; both are added here so paintComponent
                // can move them to the area's centroid, and the label added first stays on top of
                // its shadow.
                add(a.label);
                add(a.shadowLabel);
            }
            titleLabel = new JLabel(pd.synonym.getText());
            if (pd.synonym.getText().toLowerCase().contains("merry")) {
                isChristmas = true;
            }
            add(titleLabel);
            titleShadowLabel = new JLabel(titleLabel.getText());
            // Added after the title so it sits beneath it in Swing's z-order.
            add(titleShadowLabel);

            addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    System.out.println("mouse clicked");
                }

                public void mousePressed(MouseEvent e) {

                    int x = e.getX();
                    int y = e.getY();
                    float w = getWidth();
                    float h = getHeight();
                    // Converts the press position to axis values: x scales linearly from min at
                    // the left edge to max at the right, and y is inverted so the top edge is max.
                    // Example: width 400, x 100, x axis 0 to 10 gives 2.5; height 300, y 75, y
                    // axis 0 to 12 gives 12 - 12*0.25 = 9.
                    System.out.println(pd.xAxis.name + ": " + (x / (w) * (pd.xAxis.max - pd.xAxis.min) + pd.xAxis.min) + ", " + pd.yAxis.name + ": " + (pd.yAxis.max - (pd.yAxis.max - pd.yAxis.min)*(y / (h))));
                }

                public void mouseReleased(MouseEvent e) {
                }

                public void mouseWheelMoved(MouseWheelEvent e) {
                    int scrollAmount = e.getScrollAmount();
                    System.out.println("wheel scrolled" + scrollAmount);
                }

            });
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            float w = getWidth();
            float h = getHeight();
            Graphics2D g2 = (Graphics2D) g;
            g2.clearRect(0, 0, (int) w, (int) h);
            g2.setStroke(new BasicStroke(1));
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int y, x;
            int cellArea;
            Area a;

            // Resets the centroid accumulators before the cell scan, so areas absent from this
            // paint end with number 0 and their labels are moved off-screen below.
            for (int area = 0; area < pd.areas.size(); area++) {
                a = pd.areas.get(area);
                a.sumx = 0;
                a.sumy = 0;
                a.number = 0;
            }

            // Without node colours only the background is painted, and labels keep their previous
            // bounds.
            if (pd.colouredNodes == null) {
                return;
            }
            Color lastColor = null;
            int lastArea = 0;
            // Columns are drawn bottom-up by flipping the y index. A rectangle is filled only when
            // the area changes, and the run still open at the end of a column is filled after it.
            for (x = 0; x < pd.xAxis.steps; x++) {
                // fill each column in vertical runs of the same area
                int lastYAxis = 0;
                for (y = 0; y < pd.yAxis.steps; y++) {
                    // Index steps-y-1 flips rows so screen row 0 shows the highest y value. A null
                    // cell ends the whole paint, not just this column, so borders, labels, points
                    // and title are skipped.
                    if (pd.colouredNodes[x][pd.yAxis.steps - y - 1] == null) {
                        return;  // no colours yet
                    }
                    cellArea = pd.colouredNodes[x][pd.yAxis.steps - y - 1].areaIndex;
                    // Out-of-range area indices fall back to area 0 for colour and centroid.
                    if (cellArea >= pd.areas.size()) {
                        cellArea = 0;
                    }
                    a = pd.areas.get(cellArea);
                    // sumx and sumy add cell indices in screen-row order, so the centroid comes
                    // out in grid units with y measured downward.
                    a.sumx += x;
                    a.sumy += y;
                    a.number++;

                    if (y == 0) {
                        lastYAxis = y;
                        lastArea = cellArea;
                        lastColor = a.color;
                    } else {
                        if (lastArea != cellArea) {
                            g2.setColor(lastColor);
                            lastColor = a.color;
                            lastArea = cellArea;
                            // Fills the finished run from lastYAxis up to, but not including, row
                            // y with the previous area's colour. Only w is cast before integer
                            // division: with w 400 and 50 steps, column 3 starts at 400*3/50 = 24
                            // and is 8+2 = 10 pixels wide. The extra 2 and 1 pixels overlap
                            // neighbours so rounding leaves no gaps.
                            g2.fillRect((int) w * x / pd.xAxis.steps, (int) h * lastYAxis / pd.yAxis.steps, (int) (w / pd.xAxis.steps) + 2, (int) (h * (y - lastYAxis) / pd.yAxis.steps) + 1);
                            lastYAxis = y;
                        }
                    }
                }
                g2.setColor(lastColor);
                // Closes the run still open in this column down to the bottom edge of the panel.
                g2.fillRect((int) w * x / pd.xAxis.steps, (int) h * lastYAxis / pd.yAxis.steps, (int) (w / pd.xAxis.steps) + 2, (int) (h * (pd.yAxis.steps - lastYAxis) / pd.yAxis.steps) + 1);
            }

            // draw black vertical lines at Area borders
            g2.setColor(Color.black);
            for (y = 0; y < pd.yAxis.steps; y++) {
                // Each screen row starts from its leftmost cell, so a one-pixel vertical line is
                // drawn at the left edge of every cell whose area differs from the cell to its
                // left.
                lastArea = pd.colouredNodes[0][pd.yAxis.steps - y - 1].areaIndex;
                for (x = 0; x < pd.xAxis.steps; x++) {
                    if (pd.colouredNodes[x][pd.yAxis.steps - y - 1].areaIndex != lastArea) {
                        lastArea = pd.colouredNodes[x][pd.yAxis.steps - y - 1].areaIndex;
                        g2.fillRect((int) w * x / pd.xAxis.steps, (int) h * y / pd.yAxis.steps, 1, 1 + (int) (h / pd.yAxis.steps));
                    }
                }
            }
            // draw black horizontal lines at Area borders
            for (x = 0; x < pd.xAxis.steps; x++) {
                // Each column starts from its top cell, so a one-pixel horizontal line goes along
                // the top edge of every cell whose area differs from the cell above it.
                lastArea = pd.colouredNodes[x][pd.yAxis.steps - 1].areaIndex;
                for (y = 0; y < pd.yAxis.steps; y++) {
                    if (pd.colouredNodes[x][pd.yAxis.steps - y - 1].areaIndex != lastArea) {
                        lastArea = pd.colouredNodes[x][pd.yAxis.steps - y - 1].areaIndex;
                        g2.fillRect((int) w * x / pd.xAxis.steps, (int) h * y / pd.yAxis.steps, 1 + (int) (w / pd.xAxis.steps), 1);
                    }
                }
            }
            // Fonts are rebuilt only on the first paint or when the computed size changes.
            // Example: a 600 by 400 panel gives 1*400/30 = 13.33, rounded to 13.
            if ((labelFont == null) || (labelFontSize != Math.round(fontSizeFactor * Math.min(h, w) / 30f))) {
                // adjust label font size to the smaller of plot width and height
                labelFontSize = Math.round(fontSizeFactor * Math.min(h, w) / 30f);
                // For a festive title the factor becomes 1.5 here, so the next paint sees a new
                // size and rebuilds once more. With 400 as the smaller side, labelFontSize then
                // settles at 20 and the label font at 1.5*400/40 = 15.
                if (isChristmas) {
                    fontSizeFactor = 1.5f;
                    labelFont = new Font("SansSerif", Font.BOLD, Math.round(fontSizeFactor * Math.min(h, w) / 40f));
                }
                else {
                    fontSizeFactor = 1f;
                    labelFont = new Font("SansSerif", Font.BOLD, labelFontSize);

                }
                if (isChristmas) {
                    titleFont = new Font("Old English Text MT", Font.BOLD, Math.round(fontSizeFactor * Math.min(h, w) / 23f));
                }

                else {
                    titleFont = new Font("SansSerif", Font.BOLD, Math.round(fontSizeFactor * Math.min(h, w) / 15f));
                }
            }
            for (Area area : pd.areas) {
                a = area;
                if (a.number == 0) {
                    // Areas with no cells this paint are parked off-screen at -100,-100 rather
                    // than removed.
                    a.label.setBounds(-100, -100, labelFontSize * 15, labelFontSize * 2);
                    a.shadowLabel.setBounds(-100, -100, labelFontSize * 15, labelFontSize * 2);
                    continue;
                }
                // Centroid in grid cells: the mean column index and the mean screen-row index.
                x = (int) ((double) a.sumx / a.number);
                y = (int) ((double) a.sumy / a.number);
                a.label.setFont(labelFont);
                int txtsize = a.name.length();
                // Rough text width: name length times a fifth of the font size. Example: size 20
                // and a 6-letter name give 6*4 = 24 pixels.
                int txtsizepx = txtsize * (int) (labelFontSize / 5.0);
                // The left edge is the centroid pixel minus that width, kept at least 1 and at
                // most w minus twice the width so the label stays inside the panel.
                int x1 = (int) Math.min(w - 2 * txtsizepx, Math.max(1, (int) (w * (((double) x) / pd.xAxis.steps)) - txtsizepx));
                int y1 = (((int) h) * y / pd.yAxis.steps - labelFontSize);
                // Keeps the label between two font heights from the top and two font heights above
                // the bottom.
                y1 = (int) Math.min(Math.max(labelFontSize * 2, y1), h - labelFontSize * 2);
                // x_extra and y_extra add a per-area offset on top of the computed position.
                a.label.setBounds(x1 + a.x_extra, y1 + a.y_extra, labelFontSize * txtsize, labelFontSize * 2);
                a.shadowLabel.setFont(labelFont);
                a.shadowLabel.setForeground(Color.lightGray);
                // The shadow sits one pixel right of and below the label.
                x1++;
                y1++;
                a.shadowLabel.setBounds(x1 + a.x_extra, y1 + a.y_extra, labelFontSize * txtsize, labelFontSize * 2);
            }
            g2.setColor(Color.blue);
            int dotSize = 80;
            // With more than 100 points the squares shrink from 1/80 to 1/200 of the panel size;
            // for example, a 400-pixel-wide panel gives 5 and then 2 pixels.
            if (pd.dataPoints.size() > 100) {
                dotSize = 200;
            }
            for (DataPoint pt: pd.dataPoints) {
                g2.setColor(new Color(250, 237, 87)); // gold
                // Maps the point's data coordinates linearly onto the panel, with y inverted so
                // the axis minimum is at the bottom; the square's top-left corner is placed at the
                // point.
                g2.fill3DRect((int) (w * ((pt.x - pd.xAxis.min) / (pd.xAxis.max - pd.xAxis.min))), (int) (h - (h * ((pt.y - pd.yAxis.min) / (pd.yAxis.max - pd.yAxis.min)))), (int) (w / dotSize), (int) (h / dotSize), true);
                g2.setColor(new Color(25, 25, 25));
                g2.drawRect((int) (w * ((pt.x - pd.xAxis.min) / (pd.xAxis.max - pd.xAxis.min))), (int) (h - (h * ((pt.y - pd.yAxis.min) / (pd.yAxis.max - pd.yAxis.min)))), (int) (w / dotSize), (int) (h / dotSize));
            }
            titleLabel.setFont(titleFont);
            titleShadowLabel.setFont(titleFont);
            titleShadowLabel.setForeground(Color.lightGray);
            // Half the title width is estimated as its length times half the label font size. The
            // title is centred on that, starts no closer than 5 pixels to the left edge, and its
            // top is 5% of the panel height down.
            int titleTextOffset = titleLabel.getText().length() * (int) (labelFontSize / 2.0);
            int titleTextWidth = Math.round(labelFontSize * titleLabel.getText().length() * 1.5f);
            float titleX = (w / 2f) - titleTextOffset;
            titleX = Math.max(5, titleX);
            titleLabel.setBounds((int) titleX, (int) (h * 0.05f), titleTextWidth * 2, labelFontSize * 3);
            titleShadowLabel.setBounds((int) titleX - 1, (int) (h * 0.05f) + 1, titleTextWidth * 2, labelFontSize * 3);
        }

    }
