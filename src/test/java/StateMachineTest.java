import static org.junit.Assert.*;

import org.junit.Test;

/** StateMachine: marked inputs take the table's transitions, the highest input first. */
public class StateMachineTest {
    @Test
    public void followsTheMarkedInputs() {
        // The table has 3 states by 16 inputs; a cell holds the next state for that state and
        // input.
        byte[][] table = new byte[3][16];
        table[0][2] = 1;
        table[1][5] = 2;
        table[1][2] = 0;
        table[2][0] = 1;
        StateMachine machine = new StateMachine();
        // Without a table, advance returns -1.
        assertEquals(-1, machine.advance());
        machine.setTable(table);
        machine.mark(2);
        // advance returns the new state after a transition was taken.
        assertEquals(1, machine.advance());
        // marks last one step only
        assertEquals(-1, machine.advance());
        assertEquals(1, machine.getCurrent());
        // an input without a transition is ignored; the highest marked input wins
        machine.mark(2);
        machine.mark(5);
        machine.mark(0);
        assertEquals(2, machine.advance());
        machine.setCurrent(0);
        assertEquals(0, machine.getCurrent());
    }
}
