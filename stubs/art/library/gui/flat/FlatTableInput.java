// Stand-in for the maker's library, written for this project: a table of named fields, one row each: name, value, units.
package art.library.gui.flat;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class FlatTableInput extends JTable {

    private final DefaultTableModel model = new DefaultTableModel(new Object[] {"", "", ""}, 0);
    private final JScrollPane scrollPane;
    private boolean editable = true;

    public FlatTableInput(int nameWidth) {
        setModel(model);
        setTableHeader(null);
        getColumnModel().getColumn(0).setPreferredWidth(nameWidth);
        scrollPane = new JScrollPane(this);
    }

    public void addTextField(String name, int columns) {
        model.addRow(new Object[] {name, "", ""});
    }

    public void setMeasurementUnits(String name, String units, int width, int alignment) {
        model.setValueAt(units, row(name), 2);
    }

    public void setValue(String name, Object value) {
        model.setValueAt(value, row(name), 1);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return editable && column == 1;
    }

    public int getDimensionHeight() {
        return getRowHeight() * getRowCount();
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    private int row(String name) {
        for (int row = 0; row < model.getRowCount(); row++) {
            if (model.getValueAt(row, 0).equals(name)) {
                return row;
            }
        }
        throw new IllegalArgumentException(name);
    }
}
