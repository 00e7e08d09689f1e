/*
 * Table model that lists entities with their formation reactions: an include checkbox, the name,
 * log K, the phase, then alternating coefficient and reactant columns. Coefficients shown are the
 * reaction's stored values times its factor, in name order with the formed entity left out.
 * Editing a row asks the reaction database to reselect reactions, after which the table and the
 * finder are refreshed.
 */
package orchestra2.gui;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import orchestra2.kernel.IO;

class ReactionTableModel extends AbstractTableModel {

    int maxcoef;
    String[] headers;
    ArrayList<Entity> entities;
    Finder2 finder;
    boolean showLogKExpression = false;

    public ReactionTableModel(ArrayList<Entity> entities, Finder2 finder) {
        this.entities = entities;
        this.finder = finder;
        setMaxCoef();
    }

    /**
     * Sizes the coefficient columns from the largest reaction, minus one for the formed entity,
     * with at least 3 pairs; every entity must have a non-null formation reaction here.
     */
    void setMaxCoef() {
        int m = 0;
        for (Entity e : entities) {
            m = Math.max(m, e.formationReaction.coefficients.size());
        }
        maxcoef = Math.max(3, m - 1);
        headers = new String[5 + maxcoef * 2];
        headers[0] = "Incl.";
        headers[1] = "Name";
        headers[2] = "Log K (25C) ";
        headers[3] = "Phase";
        for (int i = 0; i < maxcoef; i++) {
            headers[4 + i * 2] = "Coef.";
            headers[4 + i * 2 + 1] = "Reactant";
        }
    }

    public Object getValueAt(int row, int col) {
        if (row >= entities.size()) {
            IO.showMessage("ReactionTableModel row out of bounds in getValueAt.. " + row);
            return null;
        }
        Entity entity = entities.get(row);
        if (col == 0) {
            return !entity.excluded;
        }
        if (col == 1) {
            return entity.name;
        }
        Reaction r = entity.getFormationReaction();
        if (r == null) {
            return "null";
        }
        if (col == 2) {
            if (showLogKExpression) {
                return r.logKExpression;
            }
            // Log K is evaluated at 298.15 K unless showLogKExpression asks for the raw
            // expression; an expression that cannot be evaluated shows as NaN.
            return IO.format(Reaction.toValue(r.logKExpression, "298.15"), 18, 6);
        }
        if (col == 3) {
            if(entity.phase==null) return "null";
            return entity.phase();
        }

        // Maps columns from 4 onward to pairs: column 4 is coefficient 0, column 5 is reactant 0,
        // column 6 is coefficient 1, and so on.
        int i = ((col - 4) / 2);
        int j = (col - 4) % 2;

        // The getCoefficientList() list is rebuilt for every cell.
        if (i < r.coefficients.size() - 1) {
            // The bound is coefficients.size() minus one because the list leaves out the formed
            // entity; cells past the end are blank.
            Coefficient c = r.getCoefficientList().get(i);

            if (j == 0) {
                return c.value * r.factor;
            }
            else {
                return c.reactant.name;
            }
        }
        else {
            return null;
        }
    }

    public void setValueAt(Object aValue, int row, int col) {
        setMaxCoef();
        Entity entity = entities.get(row);
        if (col == 0) {
            // The checkbox value passed in is ignored: each edit flips exclusion, reselects
            // reactions and notifies listeners of the database.
            entity.excluded = !entity.excluded;
            finder.rdb.selectReactionsAndRegisterWithEntities();
            finder.rdb.fireChanged();
        }
        else if (col == 1) {
            entity.name = aValue.toString();
        }
        finder.rdb.reSelect();
        fireTableCellUpdated(row, col);
        fireTableDataChanged();
        finder.refresh();
    }

    public boolean isCellEditable(int row, int col) {
        if (col == 0 || col == 1) {
            return true;
        }
        else {
            return false;
        }
    }

    public int getRowCount() {
        return entities.size();
    }

    public int getColumnCount() {
        return 4 + 2 * maxcoef;
    }

    public String getColumnName(int col) {
        return headers[col];
    }

    public Class getColumnClass(int col) {
        // Reporting Boolean for column 0 makes a JTable render and edit it as a checkbox.
        if (col == 0) {
            return Boolean.class;
        }
        else {
            return super.getColumnClass(col);
        }
    }
}
