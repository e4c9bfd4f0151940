/*
 * Tests BuiltSequence, which runs a block to produce a sequence's items. YieldTwo is written by
 * hand in the shape of a restricted suspend lambda: create makes a fresh copy bound to the
 * producer scope, and invokeSuspend yields the next value each time it is resumed. The tests check
 * that a lambda block runs afresh on each pass, that a plain BlockFunction still yields, and that
 * an iterator-backed sequence can be iterated only once.
 */
package sequence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import app.coroutine.ArityLambda;
import functions.BlockFunction;
import kotlin.coroutines.Continuation;
import org.junit.Test;

public class BuiltSequenceTest {

    /** A restricted suspend lambda that yields 1 and 2, as the compiler writes sequence { }. */
    static final class YieldTwo extends ArityLambda implements BlockFunction {
        /**
         * How many values this copy has yielded; each copy from create starts at 0, which lets the
         * same sequence be listed twice.
         */
        int label;
        SuspendProducer<Object> scope;

        YieldTwo(Continuation<Object> completion) {
            // Arity 2 matches invoke's two arguments, the receiver and the continuation.
            super(2, completion);
        }

        @Override
        public Continuation<kotlin.Unit> create(Object value, Continuation<?> completion) {
            YieldTwo lambda = new YieldTwo((Continuation<Object>) completion);
            lambda.scope = (SuspendProducer<Object>) value;
            return (Continuation) lambda;
        }

        @Override
        public Object invoke(Object receiver, Continuation<? super Object> continuation) {
            // invoke never advances this instance: it starts a new copy for the receiver, so each
            // run begins at label 0.
            return ((YieldTwo) create(receiver, continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
        }

        @Override
        public Object invokeSuspend(Object result) {
            if (label < 2) {
                // Pre-increment makes the yields 1 then 2; this lambda is passed as the
                // continuation to resume, and whatever process returns goes straight back to the
                // caller.
                return scope.process(++label, this);
            }
            // After two values, returning Unit completes the block and ends the sequence.
            return kotlin.Unit.INSTANCE;
        }
    }

    @Test
    public void lambdaBlockYieldsEachTime() {
        SequenceSource<Object> sequence = new BuiltSequence(new YieldTwo(null));

        assertEquals(Arrays.asList(1, 2), SequenceUtilKt.sequenceToList(sequence));
        assertEquals(Arrays.asList(1, 2), SequenceUtilKt.sequenceToList(sequence));
    }

    @Test
    public void plainBlockRunsInFallback() {
        // Not an ArityLambda, so no fresh copy can be created per run; it casts the receiver to
        // IteratorState and yields its single value.
        BlockFunction block = (receiver, continuation) -> ((IteratorState<Object>) receiver).process("only", (Continuation) continuation);

        assertEquals(Arrays.asList("only"), SequenceUtilKt.sequenceToList(new BuiltSequence(block)));
    }

    @Test
    public void iteratorSequenceIsSingleUse() {
        SequenceSource<String> sequence = SequenceFactory.asSequence(Arrays.asList("a").iterator());

        assertEquals(Arrays.asList("a"), SequenceUtilKt.sequenceToList(sequence));
        try {
            // The wrapped Iterator is already used up, so a second iterator is refused with
            // IllegalStateException.
            sequence.iterator();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
