/*
 * Tests GoalRow, the objective row of a linear solver. The first test substitutes the definition x
 * = 3 + 2y into a goal holding only x and checks the goal then holds y, with the new constant and
 * coefficient. The second checks which variable pickPivot chooses by comparing values arrays and
 * skipping excluded ids.
 */
package solver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class GoalRowTest {

    /**
     * The id doubles as the index into pickPivot's excluded array.
     */
    static SolverVariable variable(int id) {
        SolverVariable variable = new SolverVariable(5);
        variable.id = id;
        return variable;
    }

    @Test
    public void definitionReachesGoalThroughClientRow() {
        GoalRow goal = new GoalRow(new KnowledgeBase());
        SolverVariable x = variable(1);
        SolverVariable y = variable(2);
        x.type = 2;
        goal.initSingle(x);

        // x = 3 + 2y
        GoalRow definition = new GoalRow(new KnowledgeBase());
        definition.variable = x;
        definition.constant = 3;
        // A one-column Variables view: y with coefficient 2.
        definition.columns = new Row.Variables() {
            public int size() { return 1; }
            public SolverVariable getVariable(int index) { return y; }
            public float getValue(int index) { return 2; }
        };
        // Substituting x's definition rewrites the rows that use x, so x leaves the goal and its
        // client-equation count drops to 0.
        x.updateReferencesWithNewDefinition(new LinearSystem(), definition);

        assertEquals(1, goal.size);
        assertSame(y, goal.variables[0]);
        // Index 2 is the slot given by x.type, which was set to 2.
        assertEquals(2f, y.values[2], 0f);
        assertEquals(6f, goal.constant, 0f);
        assertFalse(x.inGoalRow);
        assertEquals(0, x.clientEquationsCount);
    }

    @Test
    public void pivotIsLexicographicallyMostNegative() {
        GoalRow goal = new GoalRow(new KnowledgeBase());
        SolverVariable a = variable(1);
        SolverVariable b = variable(2);
        SolverVariable c = variable(3);
        goal.addVariable(a);
        goal.addVariable(b);
        goal.addVariable(c);
        a.values[7] = -2;
        b.values[7] = -3;
        c.values[8] = 1;
        c.values[7] = -9;
        // Indexed by variable id; size 4 covers ids 1 to 3.
        boolean[] excluded = new boolean[4];

        // Values compare from the highest index down: c's first nonzero is +1 at index 8, so it is
        // not negative despite -9 at 7; a and b tie at 8, and at 7 b's -3 is below a's -2.
        assertSame(b, goal.pickPivot(null, excluded));
        excluded[2] = true;
        // b, id 2, is excluded, leaving a.
        assertSame(a, goal.pickPivot(null, excluded));
        excluded[1] = true;
        // With a excluded too, only c is left and it is not negative, so there is no pivot.
        assertNull(goal.pickPivot(null, excluded));
    }
}
