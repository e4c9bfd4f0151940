package solver;

/**
 * A row of the linear system: variable = constant + the sum of its columns. Subclasses pick
 * the pivot and fold other rows in; the base folds in variables whose value is fixed.
 */
public abstract class Row {
    public SolverVariable variable = null;
    public float constant = 0.0F;
    public Row.Variables columns;

    /**
     * The terms of a row, read by index below size().
     */
    public interface Variables {
        int size();

        SolverVariable getVariable(int index);

        float getValue(int index);
    }

    public Row(KnowledgeBase knowledgeBase) {
    }

    public abstract SolverVariable pickPivot(LinearSystem system, boolean[] excluded);

    public abstract void initSingle(SolverVariable variable);

    public abstract void clear();

    public abstract boolean isEmpty();

    public abstract void updateFromRow(LinearSystem system, Row row, boolean propagate);

    /**
     * A variable with a final value moves its term into the constant. A row without columns, or
     * without that variable, is unchanged.
     */
    public void updateFromVariable(LinearSystem system, SolverVariable variable, boolean propagate) {
        // Variables without a final value are left alone here.
        if (this.columns == null || !variable.isFinalValue) {
            return;
        }

        for (int index = 0; index < this.columns.size(); ++index) {
            if (this.columns.getVariable(index) == variable) {
                // Example: a column of 2 for a variable fixed at 3 adds 6 to the constant.
                this.constant += variable.computedValue * this.columns.getValue(index);
            }
        }
    }
}
