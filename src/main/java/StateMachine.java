/** A simple state machine driven by marked inputs. */
public final class StateMachine {

    /** The transition table of the state machine. */
    private byte[][] table;

    /** The markers array. */
    private boolean[] marked = new boolean[16];

    /** The current state of the state machine. */
    private int current = 0;

    /** Advances one step in the state machine. Returns the new state, or -1 if no transition was taken. */
    public final int advance() {
        // Without a table the marks are left set until a later call.
        if(table == null)
            return -1;
        int ind = -1;
        byte nextId;
        // Inputs are scanned from 15 down, so the highest-numbered marked input with a positive
        // target wins; a table entry of zero or less means no transition.
        for(int k = 15; k >= 0; k--)
            if(marked[k] && (nextId = table[current][k]) > 0) {
                current = nextId;
                ind = current;
                break;
            }
        // Marks are cleared whether or not a transition was taken, so each mark lasts exactly one
        // step.
        for(int j = 15; j >= 0; j--)
            marked[j] = false;
        return ind;
    }

    /** Sets the current state of the state machine. */
    public final void setCurrent(int state) {

        current = state;

    }

    /** Returns the current state of the state machine. */
    public final int getCurrent() {

        return current;

    }

    /** Marks an input for the next update step. */
    public final void mark(int id) {

        marked[id] = true;

    }

    /** Sets the transition table of the state machine. */
    public final void setTable(byte[][] t) {

        table = t;

    }


}
