/*
 * Holds a solver variable's id, its nine-entry strength vector, a computed value and the rows that
 * reference it. addClientRow and removeClientRow maintain that list, and updatedValue or
 * updateReferencesWithNewDefinition push a change into every listed row and then empty the list.
 */
package solver;

import java.util.Arrays;

import a.StringBuilders;

public class SolverVariable {
    public static int nextId = 1;
    public float[] scratch = new float[9];
    public boolean inGoalRow;
    public float computedValue;
    public float[] values = new float[9];
    public int id = -1;
    public int definitionId = -1;
    public int type = 0;
    public boolean isFinalValue = false;
    public int usageInRowCount = 0;
    /**
     * Only the first clientEquationsCount slots are live; addClientRow keeps each row once.
     */
    public Row[] clientRows = new Row[16];
    public int clientEquationsCount = 0;
    public int kind;

    public SolverVariable(int kind) {
        this.kind = kind;
    }

    /**
     * Scans by identity first, so repeated calls list a row once; a full array doubles, e.g. the
     * 17th row grows 16 slots to 32.
     */
    public final void addClientRow(Row row) {
        int index = 0;

        while (true) {
            if (index >= this.clientEquationsCount) {
                break;
            }

            if (this.clientRows[index] == row) {
                return;
            }

            ++index;
        }

        int count = this.clientEquationsCount;
        Row[] rows = this.clientRows;
        if (count >= rows.length) {
            this.clientRows = Arrays.copyOf(rows, rows.length * 2);
        }

        rows = this.clientRows;
        index = this.clientEquationsCount;
        rows[index] = row;
        this.clientEquationsCount = index + 1;
    }

    /**
     * Shifts later rows left to keep their order; a row not listed is ignored.
     */
    public final void removeClientRow(Row row) {
        int count = this.clientEquationsCount;

        for (int index = 0; index < count; ++index) {
            if (this.clientRows[index] == row) {
                while (index < count - 1) {
                    this.clientRows[index] = this.clientRows[index + 1];
                    ++index;
                }

                --this.clientEquationsCount;
                return;
            }
        }

    }

    public void reset() {
        this.kind = 5;
        this.type = 0;
        this.id = -1;
        this.definitionId = -1;
        this.isFinalValue = false;
        this.computedValue = 0.0F;
        int count = this.clientEquationsCount;

        for (int index = 0; index < count; ++index) {
            this.clientRows[index] = null;
        }

        this.clientEquationsCount = 0;
        this.usageInRowCount = 0;
        this.inGoalRow = false;
        Arrays.fill(this.values, 0.0F);
    }

    public final void updateReferencesWithNewDefinition(LinearSystem system, Row definition) {
        int count = this.clientEquationsCount;

        // The count is read once, so rows added during these calls are not visited, and the reset
        // below drops every entry.
        for (int index = 0; index < count; ++index) {
            this.clientRows[index].updateFromRow(system, definition, false);
        }

        this.clientEquationsCount = 0;
    }

    public void updatedValue(LinearSystem system, float value) {
        this.computedValue = value;
        this.isFinalValue = true;
        int count = this.clientEquationsCount;
        this.definitionId = -1;

        // Each client row learns the value is final; definitionId is set to -1 beforehand.
        for (int index = 0; index < count; ++index) {
            this.clientRows[index].updateFromVariable(system, this, false);
        }

        this.clientEquationsCount = 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = StringBuilders.startWith("");
        builder.append(this.id);
        return builder.toString();
    }
}
