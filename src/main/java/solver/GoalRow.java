/*
 * Keeps a goal row as an array of variables plus a constant; each variable's nine-entry values
 * array is its strength vector, indexed 0 to 8. initSingle and updateFromRow fill those vectors
 * and call addVariable, which sets inGoalRow and lists this row among the variable's client rows.
 * removeVariable clears the flag again. pickPivot scans the live prefix, comparing vectors from
 * strength 8 downward.
 */
package solver;

import java.util.Arrays;
import java.util.Comparator;

import a.StringBuilders;

public class GoalRow extends Row {
    /**
     * Count of live entries; every loop here ignores slots at or past it.
     */
    public int size = 0;
    public SolverVariable[] variables = new SolverVariable[128];
    public SolverVariable[] tempVariables = new SolverVariable[128];
    /**
     * Scratch holder shared by pickPivot, updateFromRow, initSingle and toString; each sets its
     * variable field before reading it.
     */
    public GoalRow.VariableHolder rowHelper = new GoalRow.VariableHolder(this);

    public class VariableHolder implements Comparable {
        public SolverVariable variable;

        public VariableHolder(GoalRow row) {
        }

        @Override
        public int compareTo(Object other) {
            return this.variable.id - ((SolverVariable) other).id;
        }

        @Override
        public String toString() {
            // Prints the held variable's nine strength values in order, then the variable; with no
            // variable the text is "[ ] null".
            String text = "[ ";
            if (this.variable != null) {
                for (int index = 0; index < 9; ++index) {
                    StringBuilder builder = StringBuilders.startWith(text);
                    builder.append(this.variable.values[index]);
                    builder.append(" ");
                    text = builder.toString();
                }
            }

            return text + "] " + this.variable;
        }
    }

    public GoalRow(KnowledgeBase knowledgeBase) {
        super(knowledgeBase);
    }

    /**
     * Returns the chosen pivot, or null when none qualifies; excluded is indexed by variable id,
     * so it must be longer than any id in the row.
     */
    @Override
    public SolverVariable pickPivot(LinearSystem system, boolean[] excluded) {
        int pivot = -1;

        for (int index = 0; index < this.size; ++index) {
            SolverVariable candidate = this.variables[index];
            if (!excluded[candidate.id]) {
                this.rowHelper.variable = candidate;
                boolean better = true;
                // Until a pivot exists, each candidate is judged alone: one with all zeros, or
                // whose top non-zero entry is positive, is skipped. Example: values[8]=0 and
                // values[7]=-3 make it the first pivot.
                if (pivot == -1) {
                    // The first pivot needs a negative value at its highest non-zero strength
                    for (int strength = 8; strength >= 0; --strength) {
                        if (this.rowHelper.variable.values[strength] > 0.0F) {
                            better = false;
                            break;
                        }

                        if (this.rowHelper.variable.values[strength] < 0.0F) {
                            better = true;
                            break;
                        }

                        better = false;
                    }
                } else {
                    // Later candidates must be smaller at the highest strength where they differ
                    SolverVariable current = this.variables[pivot];

                    // Lexicographic from strength 8 down; equal vectors keep the earlier pivot.
                    // Example: pivot values[8]=-1 against candidate values[8]=-2 picks the
                    // candidate.
                    for (int strength = 8; strength >= 0; --strength) {
                        float currentValue = current.values[strength];
                        float candidateValue = this.rowHelper.variable.values[strength];
                        if (candidateValue != currentValue) {
                            boolean smaller = candidateValue < currentValue;
                            better = false;
                            if (smaller) {
                                better = true;
                            }
                            break;
                        }

                        better = false;
                    }
                }

                if (better) {
                    pivot = index;
                }
            }
        }

        if (pivot == -1) {
            return null;
        } else {
            return this.variables[pivot];
        }
    }

    @Override
    public void initSingle(SolverVariable variable) {
        this.rowHelper.variable = variable;
        // The vector becomes a unit at index type, so type must lie in 0..8. Example: type 2
        // leaves only values[2]=1.
        Arrays.fill(variable.values, 0.0F);
        variable.values[variable.type] = 1.0F;
        this.addVariable(variable);
    }

    @Override
    public void clear() {
        this.size = 0;
        this.constant = 0.0F;
    }

    @Override
    public boolean isEmpty() {
        return this.size == 0;
    }

    /**
     * Substitutes row.variable's definition: each column variable with coefficient value gains
     * value times the definition's strength vector, and the defined variable is then removed. A
     * row without a variable is ignored.
     */
    @Override
    public void updateFromRow(LinearSystem system, Row row, boolean propagate) {
        SolverVariable definition = row.variable;
        if (definition != null) {
            Row.Variables columns = row.columns;
            int count = columns.size();

            for (int index = 0; index < count; ++index) {
                SolverVariable variable = columns.getVariable(index);
                float value = columns.getValue(index);
                this.rowHelper.variable = variable;
                // For a goal variable: true while all strengths are zero; otherwise: the variable still has to be added
                boolean pending = true;
                float amount;
                float current;
                // A variable already present is summed in place; entries under 0.0001 in magnitude
                // snap to zero, and if all nine end up zero it leaves the row. Example: 0.5 plus
                // -0.5 times 1 gives 0.
                if (variable.inGoalRow) {
                    for (int strength = 0; strength < 9; ++strength) {
                        current = this.rowHelper.variable.values[strength];
                        amount = definition.values[strength];
                        float sum = value * amount + current;
                        this.rowHelper.variable.values[strength] = sum;
                        amount = Math.abs(sum);
                        if (amount < 0.0001F) {
                            this.rowHelper.variable.values[strength] = 0.0F;
                        } else {
                            pending = false;
                        }
                    }

                    if (pending) {
                        this.removeVariable(this.rowHelper.variable);
                    }

                    pending = false;
                } else {
                    // A new variable gets the scaled vector outright, replacing its old values,
                    // and is then added even when every entry came out zero.
                    for (int strength = 0; strength < 9; ++strength) {
                        amount = definition.values[strength];
                        if (amount != 0.0F) {
                            current = amount * value;
                            amount = current;
                            if (Math.abs(current) < 0.0001F) {
                                amount = 0.0F;
                            }

                            this.rowHelper.variable.values[strength] = amount;
                        } else {
                            this.rowHelper.variable.values[strength] = 0.0F;
                        }
                    }
                }

                if (pending) {
                    this.addVariable(variable);
                }

                amount = this.constant;
                this.constant = amount + value * row.constant;
            }

            this.removeVariable(definition);
        }
    }

    /**
     * Nothing checks for duplicates, so callers add only variables not yet present, as
     * updateFromRow does by testing inGoalRow.
     */
    public final void addVariable(SolverVariable variable) {
        int count = this.size;
        // When full, the array doubles and tempVariables is copied at twice the new length.
        // Example: 128 slots become 256, with a 512-slot temp array.
        if (count + 1 > this.variables.length) {
            SolverVariable[] grown = Arrays.copyOf(this.variables, this.variables.length * 2);
            this.variables = grown;
            this.tempVariables = Arrays.copyOf(grown, grown.length * 2);
        }

        count = this.size;
        this.variables[count] = variable;
        this.size = count + 1;
        count = this.size;
        if (count > 1 && this.variables[count - 1].id > variable.id) {
            for (count = 0; count < this.size; ++count) {
                this.tempVariables[count] = this.variables[count];
            }

            Arrays.sort(this.tempVariables, 0, this.size, new Comparator<SolverVariable>() {
                @Override
                public int compare(SolverVariable first, SolverVariable second) {
                    return first.id - second.id;
                }
            });

            for (count = 0; count < this.size; ++count) {
                this.variables[count] = this.tempVariables[count];
            }
        }

        // Listing the row as a client lets later substitutions reach it; addClientRow skips a row
        // already listed.
        variable.inGoalRow = true;
        variable.addClientRow(this);
    }

    /**
     * Matches by identity, shifts later entries left to keep their order and clears the flag; an
     * absent variable leaves the row unchanged.
     */
    public final void removeVariable(SolverVariable variable) {
        int index = 0;

        while (true) {
            int position = index;
            if (position < this.size) {
                if (this.variables[position] != variable) {
                    ++index;
                    continue;
                }

                int last = this.size - 1;

                while (position < last) {
                    this.variables[position] = this.variables[position + 1];
                    ++position;
                }

                --this.size;
                variable.inGoalRow = false;
            }

            return;
        }
    }

    @Override
    public String toString() {
        // Yields " goal -> (c) : " followed by each live variable's holder text and a space, in
        // array order.
        String text = " goal -> (" + this.constant + ") : ";

        for (int index = 0; index < this.size; ++index) {
            SolverVariable variable = this.variables[index];
            this.rowHelper.variable = variable;
            StringBuilder builder = StringBuilders.startWith(text);
            builder.append(this.rowHelper);
            builder.append(" ");
            text = builder.toString();
        }

        return text;
    }
}
